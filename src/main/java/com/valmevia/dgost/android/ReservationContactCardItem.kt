package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy list item that wraps the contact rows in a DetailCard; the LazyItemScope receiver is not
 * used.
 */
private class ReservationContactCardItem(
    private val detail: MobileRecordDetail.Reservation,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        DetailCard(
            content = ReservationContactRows(detail = detail),
        )
    }
}
