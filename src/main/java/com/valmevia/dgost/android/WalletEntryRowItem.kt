package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy-list item that renders one wallet entry row.
 */
internal class WalletEntryRowItem(
    private val entry: WalletEntry,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        WalletEntryRow(entry)
    }
}
