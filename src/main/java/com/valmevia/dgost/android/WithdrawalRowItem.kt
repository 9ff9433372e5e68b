package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy-list item that renders one withdrawal row, skipping when the composer allows it.
 */
@Suppress("FunctionName")
internal class WithdrawalRowItem(
    private val withdrawal: WalletWithdrawal,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Bits 0x11 equal to 0x10 mean the params are known unchanged; skipping also requires the
        // composer to be skipping.
        if ((changed and 0x11) != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1562583041, changed, -1, "com.valmevia.dgost.android.WalletContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WalletScreen.kt:343)")
            }
            WithdrawalRow(withdrawal, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
