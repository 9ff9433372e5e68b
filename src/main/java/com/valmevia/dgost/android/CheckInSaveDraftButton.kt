package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item body for the save-draft action; it takes the item scope, the composer and the
 * change bitmask, and emits one full-width outlined button.
 */
internal class CheckInSaveDraftButton(
    private val submitting: Boolean,
    private val scanningDocument: Boolean,
    private val onSaveDraft: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Bit 0x01 is clear and 0x10 is set, so nothing changed. If the composer can skip, the
        // whole group is reused and nothing below runs.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-985260602, changed, -1, "com.valmevia.dgost.android.CheckInForm.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CheckInRoutineScreen.kt:936)")
        }
        // Draft saving is blocked while a submit or a document scan is running, so the draft
        // cannot be saved mid-operation.
        OutlinedButton(
            onClick = onSaveDraft,
            enabled = !submitting && !scanningDocument,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            shape = RoundedCornerShape(16.dp),
            content = `ComposableSingletons$CheckInRoutineScreenKt`.`lambda-23`,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
