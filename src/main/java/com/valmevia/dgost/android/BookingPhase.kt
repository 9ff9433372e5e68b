/*
 * Places a workspace item's stay relative to a given day, based on its arrival and departure
 * dates.
 */
package com.valmevia.dgost.android

import java.time.LocalDate

internal enum class BookingPhase { Present, Upcoming, Gone, Unknown }

internal fun MobileWorkspaceItem.bookingPhase(today: LocalDate): BookingPhase = when {
    // Example: with arrival on the 3rd and departure on the 5th, the 3rd and 4th are Present, the
    // 5th is Gone, and earlier days are Upcoming.
    arrivalDate != null && departureDate != null && !today.isBefore(arrivalDate) && today.isBefore(departureDate) -> BookingPhase.Present
    arrivalDate != null && arrivalDate.isAfter(today) -> BookingPhase.Upcoming
    departureDate != null && !departureDate.isAfter(today) -> BookingPhase.Gone
    else -> BookingPhase.Unknown
}
