/*
 * Describes one withdrawal request with its amounts as text; createdAt may be null.
 */
package com.valmevia.dgost.android

data class WalletWithdrawal(
    val id: String,
    val requestedAmount: String,
    val fee: String,
    val transferAmount: String,
    val currency: String,
    val status: String,
    val createdAt: String?
)
