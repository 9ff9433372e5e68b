package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Lazy-list item body for the withdrawal form.
 */
internal class WithdrawalFormItem(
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
    private val requestedCents: Long?,
    private val onReview: (Long) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Review callback is kept across recompositions and rebuilt when the amount or callback changes
        // Both keys are compared every time, so a change in either one rebuilds the callback.
        // On first composition a null requestedCents still gets a lambda,
        // it just does nothing when invoked.
        val reviewRequest: () -> Unit = remember(requestedCents, onReview) {
            // Reads requestedCents at click time from this instance, so a review is only
            // requested when an amount is present.
            {
                requestedCents?.let(onReview)
            }
        }
        WithdrawalForm(
            snapshot = snapshot,
            amount = amount,
            beneficiaryName = beneficiaryName,
            iban = iban,
            amountError = amountError,
            transferCents = transferCents,
            submitting = submitting,
            validRequest = validRequest,
            onAmountChanged = onAmountChanged,
            onBeneficiaryChanged = onBeneficiaryChanged,
            onIbanChanged = onIbanChanged,
            onReview = reviewRequest,
        )
    }
}
