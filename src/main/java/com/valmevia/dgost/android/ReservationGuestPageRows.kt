/*
 * Lays out the guest-page section: a title, an Access status row, Guest email and Last sent rows,
 * and a fixed note. The title, the Access row and the note always appear.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ReservationGuestPageRows(
    detail: MobileRecordDetail.Reservation,
) {
    Text("Guest page & breakfast", style = MaterialTheme.typography.titleMedium)
    // Access depends only on guestServicesConfigured. The two optional rows below appear only when
    // their values are non-null.
    DetailRow(
        "Access",
        if (detail.guestServicesConfigured) "Ready for the guest" else "Set up required",
    )
    detail.guestServicesRecipientEmail?.let { DetailRow("Guest email", it) }
    detail.guestServicesLastSentAt?.let { DetailRow("Last sent", it) }
    Text(
        "The guest page contains the breakfast pass. The same reservation pass can admit one person or the whole remaining party at the scanner.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
