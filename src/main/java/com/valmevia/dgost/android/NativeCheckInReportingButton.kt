/*
 * Draws a full-width outlined button that asks the caller to open the "/guests/reporting" portal
 * path, built like the guests button but with a language icon.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun NativeCheckInReportingButton(onOpenPortal: (String) -> Unit) {
    // The minimum height here is 54 dp, 2 dp taller than the guests button's 52 dp.
    OutlinedButton(
        onClick = { onOpenPortal("/guests/reporting") },
        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
        shape = RoundedCornerShape(16.dp),
    ) {
        // With a null content description, accessibility services skip the icon, and the text
        // label carries the meaning.
        Icon(Icons.Rounded.Language, null)
        Spacer(Modifier.width(6.dp))
        Text("Отчетность в WebView", maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
