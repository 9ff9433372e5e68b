/*
 * Hands a LazyListScope to walletTabletFormPaneItems, along with the same twelve values as
 * TabletWithdrawalFormItem in the same order. Unlike WalletPhoneListItems, it requires a non-null
 * snapshot and carries no notice, balance or portal callback.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Implementing (LazyListScope) -> Unit lets an instance stand in for a list-building function
 * value. Its vals are fixed, so build a new one when state changes.
 */
class WalletTabletFormPaneItems(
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
) : (LazyListScope) -> Unit {
        /**
         * Appends items to the given scope through walletTabletFormPaneItems. Arguments are positional, so
         * neighbouring String and callback fields must not be swapped.
         */
        override fun invoke(scope: LazyListScope) {
            walletTabletFormPaneItems(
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
                scope,
            )
        }
}
