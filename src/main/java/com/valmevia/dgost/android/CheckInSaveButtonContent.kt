package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Row content of the save button. It switches between a busy state and an idle state on
 * `submitting`.
 */
internal class CheckInSaveButtonContent(
    private val submitting: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Unchanged inputs with a skipping composer reuse the previous group and emit nothing new.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1151406496, changed, -1, "com.valmevia.dgost.android.CheckInForm.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CheckInRoutineScreen.kt:963)")
        }
        if (submitting) {
            // Each branch gets its own replace group with a distinct key. When `submitting` flips,
            // the old slots are replaced rather than matched against the other branch's children.
            composer.startReplaceGroup(-1256951787)
            // The spinner is 22 dp with a 2 dp stroke so it fits inside the button row.
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.dp,
            )
            Text(" Saving to dGost…")
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-1256783519)
            Icon(Icons.Outlined.PersonAddAlt, contentDescription = null)
            Text(" Save check-in to dGost")
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
