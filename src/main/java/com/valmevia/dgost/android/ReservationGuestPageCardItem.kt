/*
 * Renders the guest-page rows for the reservation inside a DetailCard, as a single item of a lazy
 * list.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ReservationGuestPageCardItem(
    detail: MobileRecordDetail.Reservation,
) {
    DetailCard {
        ReservationGuestPageRows(detail = detail)
    }
}
