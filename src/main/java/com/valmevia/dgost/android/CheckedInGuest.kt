/*
 * Parses the guest's stored date strings on each call to judge presence on a date and whether a
 * report may still be sent.
 */
package com.valmevia.dgost.android

import java.time.LocalDate

data class CheckedInGuest(
    val id: String,
    val bookReference: String,
    val displayName: String,
    val arrivalDate: String,
    val departureDate: String,
    val reportState: String,
) {
    /**
     * Arrival day counts and departure day does not; unparsable dates yield false.
     */
    fun isPresentOn(date: LocalDate): Boolean = runCatching {
        val arrival = LocalDate.parse(arrivalDate)
        val departure = LocalDate.parse(departureDate)
        !date.isBefore(arrival) && date.isBefore(departure)
    }.getOrDefault(false)

    val ajpesAlreadySent: Boolean
        get() = reportState.lowercase() in setOf("queued", "submitted", "accepted", "filed")

    val needsAjpesAction: Boolean get() = !ajpesAlreadySent

    /**
     * Arrival on the 1st expires on the 3rd; unparsable dates never expire.
     */
    fun isAjpesWindowExpired(today: LocalDate): Boolean = runCatching {
        LocalDate.parse(arrivalDate).isBefore(today.minusDays(1))
    }.getOrDefault(false)

    fun canSendToAjpes(today: LocalDate): Boolean =
        needsAjpesAction && !isAjpesWindowExpired(today)
}
