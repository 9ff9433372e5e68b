package com.valmevia.dgost.android

/**
 * One check-in submission; reservationId is null when the check-in is not tied to a reservation.
 */
data class CheckInCommand(
    val propertyId: String,
    val reservationId: String?,
    val idempotencyKey: String,
    val arrivalDate: String,
    val departureDate: String,
    val guests: List<CheckInGuestDraft>,
    val syncToVilaElasan: Boolean,
)
