package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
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
 * Row content of the photo-read button. It shows progress while scanning, otherwise a label that
 * depends on `setup.documentScanAvailable`.
 */
internal class CheckInScanningButtonContent(
    private val scanningDocument: Boolean,
    private val setup: CheckInSetup,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Unchanged inputs with a skipping composer leave the previous output in place.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1133475076, changed, -1, "com.valmevia.dgost.android.CheckInForm.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CheckInRoutineScreen.kt:807)")
        }
        if (scanningDocument) {
            // The scanning and idle branches use separate replace-group keys. Switching
            // `scanningDocument` replaces the slot contents instead of trying to reuse the other
            // branch's nodes.
            composer.startReplaceGroup(-38846988)
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.dp,
            )
            Text(" Reading photo with dGost AI…")
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-38542816)
            Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
            // The label reflects only `setup.documentScanAvailable`. The button's enabled state is
            // set elsewhere.
            Text(if (setup.documentScanAvailable) " Read one or more IDs with dGost AI" else " dGost AI photo · waiting for activation")
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
