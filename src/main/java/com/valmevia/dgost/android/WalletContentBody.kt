package com.valmevia.dgost.android

import androidx.compose.runtime.Composable

/**
 * Composable wrapper for a non-null snapshot that also carries a nullable notice and an onOpenPortal
 * callback.
 */
class WalletContentBody(
    private val snapshot: WalletSnapshot,
    private val amount: String,
    private val beneficiaryName: String,
    private val iban: String,
    private val amountError: String?,
    private val transferCents: Long?,
    private val submitting: Boolean,
    private val validRequest: Boolean,
    private val notice: WalletNotice?,
    private val onAmountChanged: (String) -> Unit,
    private val onBeneficiaryChanged: (String) -> Unit,
    private val onIbanChanged: (String) -> Unit,
    private val onReview: () -> Unit,
    private val onOpenPortal: () -> Unit,
) {
        /**
         * Forwards all fourteen arguments positionally to walletContentBody. The three String fields
         * and four callbacks share types, so a swap would still compile.
         */
        @Composable
        operator fun invoke() {
            walletContentBody(
                snapshot,
                amount,
                beneficiaryName,
                iban,
                amountError,
                transferCents,
                submitting,
                validRequest,
                notice,
                onAmountChanged,
                onBeneficiaryChanged,
                onIbanChanged,
                onReview,
                onOpenPortal,
            )
        }
}
