/*
 * Renders the withdrawal form as a lazy-list item, passing twelve captured values and callbacks
 * straight to WithdrawalForm.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Fields are vals, so a new instance must be built whenever typed text, errors or the submitting
 * flag change.
 */
internal class TabletWithdrawalFormItem(
    private val snapshot: WalletSnapshot,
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
    private val onReview: () -> Unit,
) {
    @Composable
        fun LazyItemScope.invoke() {
            // Positional call: the three Strings share one type, and so do the three change
            // callbacks, so swapping any of them still compiles.
            WithdrawalForm(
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
                onReview,
            )
        }
}
