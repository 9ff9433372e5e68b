package com.valmevia.dgost.android

import androidx.compose.runtime.Composable

/**
 * Captures the window size, nullable snapshot and notice state for walletPhoneBody. Snapshot and
 * notice may be null, so the target must handle their absence.
 */
internal class WalletPhoneBody(
    private val windowSize: AppWindowSize,
    private val snapshot: WalletSnapshot?,
    private val amount: String,
    private val beneficiaryName: String,
    private val iban: String,
    private val submitting: Boolean,
    private val notice: WalletNotice?,
    private val onAmountChanged: (String) -> Unit,
    private val onBeneficiaryChanged: (String) -> Unit,
    private val onIbanChanged: (String) -> Unit,
    private val onOpenPortal: (String) -> Unit,
    private val onReview: () -> Unit,
) {
        /**
         * Passes captured state positionally to walletPhoneBody. Argument order must stay aligned
         * with that function.
         */
        @Composable
        operator fun invoke() {
            walletPhoneBody(
                windowSize,
                snapshot,
                amount,
                beneficiaryName,
                iban,
                submitting,
                notice,
                onAmountChanged,
                onBeneficiaryChanged,
                onIbanChanged,
                onOpenPortal,
                onReview,
            )
        }
}
