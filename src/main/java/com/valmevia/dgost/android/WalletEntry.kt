package com.valmevia.dgost.android

/**
 * The amount stays a string as received; createdAt is null when no timestamp is present.
 */
data class WalletEntry(
    val id: String,
    val type: String,
    val amount: String,
    val currency: String,
    val description: String,
    val createdAt: String?
)
