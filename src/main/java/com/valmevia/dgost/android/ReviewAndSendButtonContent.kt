/*
 * Fills a button's row with the same outlined send icon as PrepareAjpesReportButtonContent,
 * followed by its own text.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ReviewAndSendButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Send, contentDescription = null)
    Text(" Review & send")
}
