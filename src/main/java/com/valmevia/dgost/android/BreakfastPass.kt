/*
 * Carries one breakfast pass: property, reference, service and validity dates as text, the
 * quantity counts and an eligibility flag.
 */
package com.valmevia.dgost.android

internal data class BreakfastPass(
    val propertyName: String,
    val reference: String,
    val serviceDate: String,
    val validFrom: String,
    val validUntil: String,
    val includedQuantity: Int,
    val orderedQuantity: Int,
    val expectedQuantity: Int,
    val attendedQuantity: Int,
    val remainingQuantity: Int,
    val eligible: Boolean
)
