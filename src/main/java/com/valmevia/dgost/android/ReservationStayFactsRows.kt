/*
 * Lists a reservation's stay facts as labelled detail rows. Dates, guest and unit counts, and
 * lifecycle state always appear, while stay state, payment, total and source appear only when
 * non-null.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ReservationStayFactsRows(
    detail: MobileRecordDetail.Reservation,
) {
    // The two dates are joined with an arrow exactly as given, with no date formatting.
    DetailRow("Stay", detail.arrivalDate + " → " + detail.departureDate)
    DetailRow("Guests", detail.guestCount.toString())
    DetailRow("Units", detail.unitCount.toString())
    // Every underscore becomes a space for display, so a value such as checked_in shows as checked
    // in.
    DetailRow("Reservation", detail.lifecycleState.replace('_', ' '))
    val stayState = detail.stayState
    if (stayState != null) {
        DetailRow("Stay state", stayState.replace('_', ' '))
    }
    val paymentState = detail.paymentState
    if (paymentState != null) {
        DetailRow("Payment", paymentState.replace('_', ' '))
    }
    val total = detail.total
    if (total != null) {
        DetailRow("Total", total)
    }
    val source = detail.source
    if (source != null) {
        DetailRow("Source", source)
    }
}
