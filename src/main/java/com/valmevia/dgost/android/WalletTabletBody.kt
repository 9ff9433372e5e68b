package com.valmevia.dgost.android

import androidx.compose.runtime.Composable

/**
 * Same captured fields and order as WalletPhoneBody, but it dispatches to walletTabletBody.
 * Keep the two wrappers aligned if their parameters change.
 */
internal class WalletTabletBody(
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
         * Forwards positionally to walletTabletBody. A reordered field here compiles silently
         * whenever adjacent types match.
         */
        @Composable
        operator fun invoke() {
            // Nothing is computed or kept here; every field goes through unchanged. The snapshot
            // is nullable in this wrapper, unlike the form wrappers, so walletTabletBody receives
            // null whenever no WalletSnapshot exists yet.
            walletTabletBody(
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
