package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy-list item that renders one withdrawal row.
 */
internal class WithdrawalRowItem(
    private val withdrawal: WalletWithdrawal,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        WithdrawalRow(withdrawal)
    }
}
