/*
 * Renders a full-width outlined button, at least 52 dp tall, that hands the reservation's guest
 * services URL to the portal callback; Content runs inside a lazy list item.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ReservationGuestServicesButton(
    private val onOpenPortal: (String) -> Unit,
    private val detail: MobileRecordDetail.Reservation,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The lambda is remembered per callback and detail, so recomposition reuses it; a null URL
        // makes the tap do nothing.
        val onClick: () -> Unit = remember(onOpenPortal, detail) { { detail.guestServicesUrl?.let(onOpenPortal) } }
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            content = NativeMobileDetailLabels.guestServicesLabel,
        )
    }
}
