/*
 * Holds one parsed machine-readable zone reading, with a check-digit flag per field and derived
 * views for expiry and overall validity.
 */
package com.valmevia.dgost.android

import java.time.LocalDate

data class MrzResult(
    val format: MrzDocumentFormat,
    val documentType: String,
    val issuingCountry: String,
    val documentNumber: String,
    val documentNumberValid: Boolean,
    val nationality: String,
    val surname: String,
    val givenNames: String,
    val sex: String,
    val dateOfBirth: MrzDateField,
    val dateOfExpiry: MrzDateField,
    val optionalDataValid: Boolean = true,
    val compositeCheckValid: Boolean,
    val rawLines: List<String>
) {
    /**
     * A null expiry date yields false, so an unparsed date never counts as expired; the comparison
     * is against today's local date.
     */
    val isExpired: Boolean
        get() = dateOfExpiry.date?.isBefore(LocalDate.now()) == true

    /**
     * True only when every check flag holds; optionalDataValid is true when not supplied.
     */
    val allChecksValid: Boolean
        get() = documentNumberValid &&
            dateOfBirth.checkDigitValid &&
            dateOfExpiry.checkDigitValid &&
            optionalDataValid &&
            compositeCheckValid
}
