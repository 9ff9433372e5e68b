package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy-list item that renders one wallet entry row, skipping when the composer allows it.
 */
@Suppress("FunctionName")
internal class WalletEntryRowItem(
    private val entry: WalletEntry,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Bits 0x11 equal to 0x10 mean the params are known unchanged; skipping also requires the
        // composer to be skipping.
        if ((changed and 0x11) != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(391289809, changed, -1, "com.valmevia.dgost.android.WalletContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WalletScreen.kt:351)")
            }
            WalletEntryRow(entry, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
