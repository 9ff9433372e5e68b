/*
 * Renders a full-width, rounded button, at least 56 dp tall. Tapping it calls openWhatsApp with
 * whatsappUrl, and it needs no reservation detail.
 */
package com.valmevia.dgost.android

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ReservationWhatsAppButtonItem(
    context: Context,
    whatsappUrl: String,
) {
    // The only keys are context and whatsappUrl, so the same lambda is reused across
    // recompositions until one of them changes.
    val openWhatsAppAction =
        remember(context, whatsappUrl) {
            { openWhatsApp(context, whatsappUrl) }
        }
    Button(
        onClick = openWhatsAppAction,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        shape = RoundedCornerShape(16.dp),
        content = NativeMobileDetailLabels.messageOnWhatsAppLabel,
    )
}
