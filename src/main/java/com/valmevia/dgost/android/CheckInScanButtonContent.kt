package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row content of the scan button. Its label depends on whether the MRZ was already verified.
 */
internal class CheckInScanButtonContent(
    private val mrzVerified: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips the body when the change bits report no new input and skipping is allowed.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-2493054, changed, -1, "com.valmevia.dgost.android.CheckInForm.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CheckInRoutineScreen.kt:785)")
        }
        Icon(Icons.Outlined.DocumentScanner, contentDescription = null)
        // The leading space in each label separates the text from the icon, since no spacer is
        // emitted.
        Text(if (mrzVerified) " Scan again" else " Scan ID or passport")
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
