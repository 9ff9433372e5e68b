/*
 * Renders the discard-draft action as a full-width text button that passes clicks straight to the
 * supplied callback, with its label taken from CheckInFormButtonLabels.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CheckInDiscardDraftButton(
    private val submitting: Boolean,
    private val onDiscardDraft: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Disabled while a submission is running so the draft cannot be thrown away mid-save; the
        // 48 dp minimum height keeps the touch target usable.
        TextButton(
            onClick = onDiscardDraft,
            enabled = !submitting,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            content = CheckInFormButtonLabels.discardDraftLabel,
        )
    }
}
