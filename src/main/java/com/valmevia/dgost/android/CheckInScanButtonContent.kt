/*
 * Fills the scan button's row with a document-scanner icon and a label that asks for a first scan,
 * or offers to scan again once mrzVerified is true.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CheckInScanButtonContent(
    private val mrzVerified: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Icon(Icons.Outlined.DocumentScanner, contentDescription = null)
        Text(if (mrzVerified) " Scan again" else " Scan ID or passport")
    }
}
