/*
 * Wraps the reservation's contact rows in a DetailCard, so they form a single item of a lazy list.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ReservationContactCardItem(
    detail: MobileRecordDetail.Reservation,
) {
    DetailCard {
        ReservationContactRows(detail = detail)
    }
}
