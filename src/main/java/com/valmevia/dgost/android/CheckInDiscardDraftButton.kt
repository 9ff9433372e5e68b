package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item body for the discard-draft action, a full-width text button.
 */
internal class CheckInDiscardDraftButton(
    private val submitting: Boolean,
    private val onDiscardDraft: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips the body when the change bits report nothing new and the composer allows skipping.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1921247751, changed, -1, "com.valmevia.dgost.android.CheckInForm.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CheckInRoutineScreen.kt:947)")
        }
        // Only an active submit disables discarding. Unlike save-draft, a running document scan
        // leaves it enabled.
        TextButton(
            onClick = onDiscardDraft,
            enabled = !submitting,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            content = `ComposableSingletons$CheckInRoutineScreenKt`.`lambda-24`,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
