/*
 * Renders WalletBalanceCard for the stored snapshot, the same output TabletWalletBalanceItem
 * produces, as a lazy-list item.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WalletBalanceItem(
    private val snapshot: WalletSnapshot,
) {
    @Composable
        fun LazyItemScope.invoke() {
            WalletBalanceCard(snapshot)
        }
}
