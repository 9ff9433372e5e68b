/*
 * Renders a full-width outlined button that opens the portal at the reservation's web path. The
 * caller supplies the label content.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ReservationPortalButtonItem(
    onOpenPortal: (String) -> Unit,
    detail: MobileRecordDetail.Reservation,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(
        onClick = {
            // Falls back to the reservations list when the record has no own web path
            onOpenPortal(detail.webPath ?: "/reservations")
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        content = content,
    )
}
