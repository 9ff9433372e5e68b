package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy-list item body for the withdrawal form; each call either recomposes the form or skips it
 * when Compose reports nothing changed.
 */
@Suppress("FunctionName")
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
) : Function3<LazyItemScope, Composer, Int, Unit> {
    
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(226462605, changed, -1, "com.valmevia.dgost.android.WalletContent.<anonymous>.<anonymous>.<anonymous> (WalletScreen.kt:323)")
            }
            // Review callback is kept across recompositions and rebuilt when the amount or callback changes
            composer.startReplaceGroup(1220929595)
            // Both checks run (non-short-circuit or) so the composer records each slot every time;
            // skipping one would misalign later slot reads.
            val invalid = composer.changed(requestedCents) or composer.changed(onReview)
            var remembered: Any? = composer.rememberedValue()
            // Composer.Empty means first composition; a null requestedCents still gets a lambda,
            // it just does nothing when invoked.
            if (invalid || remembered === Composer.Empty) {
                // Reads requestedCents at click time from this instance, so a review is only
                // requested when an amount is present.
                remembered = {
                    requestedCents?.let(onReview)
                    Unit
                }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val reviewRequest = remembered as () -> Unit
            composer.endReplaceGroup()
            // Passing zero for changed and changed1 gives the form no stability hints, so it
            // compares its own parameters.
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
                composer = composer,
                changed = 0,
                changed1 = 0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
