/*
 * Renders the primary save action as a rounded, full-width button whose inner row, a spinner or an
 * icon plus a label, is built by CheckInSaveButtonContent.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CheckInSaveButton(
    private val validation: String?,
    private val submitting: Boolean,
    private val scanningDocument: Boolean,
    private val onSave: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Button(
            onClick = onSave,
            enabled = validation == null && !submitting && !scanningDocument,
            modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
            shape = RoundedCornerShape(16.dp),
            content = { CheckInSaveButtonContent(submitting = submitting)(this) },
        )
    }
}
