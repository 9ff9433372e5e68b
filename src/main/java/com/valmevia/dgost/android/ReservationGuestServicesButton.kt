package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Outlined button that passes the reservation's guestServicesUrl to onOpenPortal, which takes full
 * URLs as well as portal paths.
 */
private class ReservationGuestServicesButton(
    private val onOpenPortal: (String) -> Unit,
    private val detail: MobileRecordDetail.Reservation,
) {
    @Composable
    fun LazyItemScope.Content() {
        // guestServicesUrl is passed without a fallback, unlike webPath in the portal button.
        // Keyed on both inputs so a new detail yields a new lambda.
        val onClick = remember(onOpenPortal, detail) { { onOpenPortal(detail.guestServicesUrl) } }
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
        ) {
            // Decorative icon; the text beside it carries the accessible label.
            Icon(Icons.Default.EventAvailable, contentDescription = null)
            Text(
                text = "Gästeservices anfragen",
                modifier = Modifier.padding(start = 8.dp),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
