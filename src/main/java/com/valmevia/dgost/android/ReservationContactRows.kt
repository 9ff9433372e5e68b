package com.valmevia.dgost.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class ReservationContactRows(
    private val detail: MobileRecordDetail.Reservation,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // Null email or phone omits that row, so with both null the card has no rows.
        detail.email?.let { DetailRow("Email", it) }
        detail.phone?.let { DetailRow("Phone", it) }
    }
}
