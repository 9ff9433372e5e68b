/*
 * Holds one guest's check-in details as plain strings; sexNeedsConfirmation is false unless the
 * caller sets it.
 */
package com.valmevia.dgost.android

data class CheckInGuestDraft(
    val givenName: String,
    val familyName: String,
    val birthDate: String,
    val sex: String,
    val documentType: String,
    val documentNumber: String,
    val citizenshipCode: String,
    val sexNeedsConfirmation: Boolean = false
)
