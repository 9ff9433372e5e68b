package com.valmevia.dgost.android

import androidx.compose.runtime.Composable

/**
 * Holds every value the wallet body needs so the composable lambda can be passed around as an
 * object. Parameter order must match withdrawalFormBody exactly, since the call is positional.
 */
class WithdrawalFormBody(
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
        /**
         * Forwards the stored values. Changing field order or types breaks this call.
         */
        @Composable
        operator fun invoke() {
            // The snapshot is non-null here, so this object can only be built once a
            // WalletSnapshot exists. The derived amountError, transferCents and validRequest come
            // from the caller and are passed on as they are.
            withdrawalFormBody(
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
