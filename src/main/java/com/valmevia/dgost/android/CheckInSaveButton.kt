package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item for the main save action.
 */
internal class CheckInSaveButton(
    private val validation: String?,
    private val submitting: Boolean,
    private val scanningDocument: Boolean,
    private val onSave: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skipping happens only when the change bits show no new input and the composer permits
        // it.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1533285808, changed, -1, "com.valmevia.dgost.android.CheckInForm.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CheckInRoutineScreen.kt:957)")
        }
        // The button is enabled only when validation returned no message (null) and neither a
        // submit nor a scan is running. Any non-null validation string, even an empty one,
        // disables it.
        Button(
            onClick = onSave,
            enabled = validation == null && !submitting && !scanningDocument,
            modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
            shape = RoundedCornerShape(16.dp),
            content = rememberComposableLambda(1151406496, true, CheckInSaveButtonContent(submitting = submitting), composer, 54),
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
