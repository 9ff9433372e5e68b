/*
 * Fills a button's row with Icons.Outlined.Send, the non-mirrored send icon, so unlike
 * sendToAjpesLabel it does not flip in right-to-left layouts.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PrepareAjpesReportButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Send, contentDescription = null)
    Text(" Prepare AJPES report")
}
