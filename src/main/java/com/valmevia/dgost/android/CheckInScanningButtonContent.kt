/*
 * Fills the photo-reading button's row in one of three states: a spinner with progress text while
 * scanningDocument is true, otherwise a camera icon whose text depends on
 * setup.documentScanAvailable.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CheckInScanningButtonContent(
    private val scanningDocument: Boolean,
    private val setup: CheckInSetup,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The scanning flag is checked first, so the progress state shows even when setup reports
        // document scanning as unavailable.
        if (scanningDocument) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.dp,
            )
            Text(" Reading photo with dGost AI…")
        } else {
            Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
            // When documentScanAvailable is false, only the label changes to the
            // waiting-for-activation text; this content sets no enabled state of its own.
            Text(if (setup.documentScanAvailable) " Read one or more IDs with dGost AI" else " dGost AI photo · waiting for activation")
        }
    }
}
