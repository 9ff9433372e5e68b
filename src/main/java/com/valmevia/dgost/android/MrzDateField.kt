/*
 * A date read from a machine-readable zone, with its raw text and check-digit result.
 */
package com.valmevia.dgost.android

import java.time.LocalDate

data class MrzDateField(
    val raw: String,
    val date: LocalDate?,
    val checkDigitValid: Boolean,
)
