package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Builds list content for a LazyListScope. Unlike the composable wrappers it runs outside
 * composition, and it adds balanceCents and onFilterChanged.
 */
class WalletScreenLambda20(
    private val notice: WalletNotice?,
    private val snapshot: WalletSnapshot?,
    private val amount: String,
    private val beneficiaryName: String,
    private val iban: String,
    private val amountError: String?,
    private val transferCents: Long?,
    private val submitting: Boolean,
    private val validRequest: Boolean,
    private val onAmountChanged: (String) -> Unit,
    private val onBeneficiaryChanged: (String) -> Unit,
    private val onIbanChanged: (String) -> Unit,
    private val balanceCents: Long?,
    private val onFilterChanged: (String) -> Unit,
    private val onReview: () -> Unit,
) : (LazyListScope) -> Unit {
        /**
         * Runs while the lazy list is built, with the scope as the last argument. Notice,
         * snapshot, transferCents and balanceCents may each be null.
         */
        override fun invoke(scope: LazyListScope) {
            walletLambda20(
                notice,
                snapshot,
                amount,
                beneficiaryName,
                iban,
                amountError,
                transferCents,
                submitting,
                validRequest,
                onAmountChanged,
                onBeneficiaryChanged,
                onIbanChanged,
                balanceCents,
                onFilterChanged,
                onReview,
                scope,
            )
        }
}
