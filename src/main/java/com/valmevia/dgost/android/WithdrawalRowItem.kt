package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy-list item that renders one withdrawal row, skipping when the composer allows it.
 */
internal class WithdrawalRowItem(
    private val withdrawal: WalletWithdrawal,
) {
    // Bits 0x11 equal to 0x10 mean the params are known unchanged; skipping also requires the
    // composer to be skipping.
    @Composable
    operator fun LazyItemScope.invoke() {
        WithdrawalRow(withdrawal)
    }
}
