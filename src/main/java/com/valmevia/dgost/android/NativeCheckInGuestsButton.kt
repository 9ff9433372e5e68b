/*
 * Draws a full-width outlined button that asks the caller to open the "/guests" portal path,
 * leaving it to onOpenPortal how that path is shown.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Hotel
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun NativeCheckInGuestsButton(onOpenPortal: (String) -> Unit) {
    // The 52 dp minimum height keeps the tap target tall, and fillMaxWidth stretches the button
    // across its parent.
    OutlinedButton(
        onClick = { onOpenPortal("/guests") },
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        shape = RoundedCornerShape(16.dp),
    ) {
        Icon(Icons.Rounded.Hotel, null)
        Spacer(Modifier.width(6.dp))
        // The label stays on one line and is cut with an ellipsis when the width is too narrow.
        Text("Гости в WebView", maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
