/*
 * Renders a full-width filled button, at least 56 dp tall with 16 dp rounded corners, that opens
 * the reservation's web path through the portal callback; Content runs inside a lazy list item.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ReservationWebPathButton(
    private val onOpenPortal: (String) -> Unit,
    private val detail: MobileRecordDetail.Reservation,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Unlike the guest services button, a tap always calls the callback: a null webPath falls
        // back to "/reservations", and the lambda is rebuilt only when the callback or detail
        // changes.
        val onClick = remember(onOpenPortal, detail) { { onOpenPortal(detail.webPath ?: "/reservations") } }
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            shape = RoundedCornerShape(16.dp),
            content = NativeMobileDetailLabels.detailsInPortalLabel,
        )
    }
}
