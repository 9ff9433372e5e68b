/*
 * Holds one invoice row: a description plus optional quantity, price, VAT and gross text.
 */
package com.valmevia.dgost.android

data class InvoiceLine(
    val description: String,
    val quantity: String?,
    val unitPrice: String?,
    val vatRate: String?,
    val grossAmount: String?,
)
