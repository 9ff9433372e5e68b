/*
 * Outlined save-draft button that sends clicks to the supplied callback and takes its label from
 * CheckInFormButtonLabels, shaped like the main save button with 16 dp corners.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item body for the save-draft action; it takes the item scope and emits one
 * full-width outlined button.
 */
internal class CheckInSaveDraftButton(
    private val submitting: Boolean,
    private val scanningDocument: Boolean,
    private val onSaveDraft: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        OutlinedButton(
            onClick = onSaveDraft,
            enabled = !submitting && !scanningDocument,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            shape = RoundedCornerShape(16.dp),
            content = CheckInFormButtonLabels.saveDraftLabel,
        )
    }
}
