/*
 * Emits an Email row and a Phone row, each only when that field is non-null, so both null emit
 * nothing.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ReservationContactRows(
    detail: MobileRecordDetail.Reservation,
) {
    detail.email?.let { DetailRow("Email", it) }
    detail.phone?.let { DetailRow("Phone", it) }
}
