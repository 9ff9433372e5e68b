/*
 * Renders the wallet balance card for a stored snapshot as one lazy-list item, via
 * WalletBalanceCard.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TabletWalletBalanceItem(
    private val snapshot: WalletSnapshot,
) {
    @Composable
        fun LazyItemScope.invoke() {
            WalletBalanceCard(snapshot)
        }
}
