/*
 * Hands a LazyListScope and fifteen captured values to walletPhoneListItems. Because the class
 * implements (LazyListScope) -> Unit, an instance can be passed wherever a list-building function
 * value is expected.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Builds list content for a LazyListScope. Unlike the composable wrappers it runs outside
 * composition, and it adds balanceCents and onOpenPortal.
 */
class WalletPhoneListItems(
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
    private val onOpenPortal: (String) -> Unit,
    private val onReview: () -> Unit,
) : (LazyListScope) -> Unit {
        /**
         * Captured values are fixed at construction, so each state change needs a new instance
         * before it shows up.
         */
        override fun invoke(scope: LazyListScope) {
            // The scope goes last. Four (String) -> Unit callbacks and three Strings are passed by
            // position, so swapping any of them still compiles.
            walletPhoneListItems(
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
                onOpenPortal,
                onReview,
                scope,
            )
        }
}
