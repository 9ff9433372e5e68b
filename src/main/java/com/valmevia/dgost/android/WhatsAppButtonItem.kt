/*
 * Draws a full-width outlined button that calls openWhatsApp with the given context and URL.
 */
package com.valmevia.dgost.android

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.WhatsAppButtonItem(
    context: Context,
    url: String,
) {
    // Keying remember on context and url reuses one click lambda across recompositions and
    // rebuilds it only when either value changes.
    val onClick = remember(context, url) {
        { openWhatsApp(context, url) }
    }
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp),
        content = NativeMobileDetailLabels.whatsAppLabel,
    )
}
