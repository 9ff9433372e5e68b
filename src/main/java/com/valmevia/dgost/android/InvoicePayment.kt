/*
 * Holds one invoice payment: optional date, amount, method and funds flag, plus its currency.
 */
package com.valmevia.dgost.android

data class InvoicePayment(
    val date: String?,
    val amount: String?,
    val currency: String,
    val method: String?,
    val movesFunds: Boolean?,
)
