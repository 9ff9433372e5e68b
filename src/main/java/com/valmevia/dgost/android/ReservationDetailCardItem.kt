package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy list item that wraps the reservation detail content in a DetailCard; the LazyItemScope
 * receiver is not used.
 */
private class ReservationDetailCardItem(
    private val detail: MobileRecordDetail.Reservation,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        DetailCard(
            content = ReservationDetailCardContent(detail = detail),
        )
    }
}
