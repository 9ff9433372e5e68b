/*
 * Renders ReservationStayFactsRows for the reservation inside a DetailCard, as a single item of a
 * lazy list.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ReservationDetailCardItem(
    detail: MobileRecordDetail.Reservation,
) {
    DetailCard {
        ReservationStayFactsRows(detail = detail)
    }
}
