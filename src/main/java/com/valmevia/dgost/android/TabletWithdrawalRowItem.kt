/*
 * Renders one withdrawal as a lazy-list item by passing the stored WalletWithdrawal to
 * WithdrawalRow.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TabletWithdrawalRowItem(
    private val withdrawal: WalletWithdrawal,
) {
    @Composable
        fun LazyItemScope.invoke() {
            WithdrawalRow(withdrawal)
        }
}
