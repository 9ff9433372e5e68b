/*
 * Describes a submitted guest for display. Every field except the name may be null.
 */
package com.valmevia.dgost.android

data class SubmittedGuest(
    val displayName: String,
    val birthDate: String?,
    val citizenshipCode: String?,
    val documentType: String?,
    val maskedDocumentNumber: String?,
    val arrivalDate: String?,
    val departureDate: String?,
)
