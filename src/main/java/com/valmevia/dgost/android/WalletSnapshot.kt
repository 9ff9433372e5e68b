/*
 * Holds one read of a wallet: money as display text, with balance and withdrawal fee also in
 * cents, plus payout details and history.
 */
package com.valmevia.dgost.android

data class WalletSnapshot(
    val balance: String,
    val balanceCents: Long,
    val currency: String,
    val commissionRate: String,
    val withdrawalFee: String,
    val withdrawalFeeCents: Long,
    val beneficiaryName: String,
    val iban: String,
    val withdrawals: List<WalletWithdrawal>,
    val entries: List<WalletEntry>
)
