/*
 * Renders one wallet entry as a lazy-list item by handing the stored entry to WalletEntryRow.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TabletWalletEntryItem(
    private val entry: WalletEntry,
) {
    @Composable
        fun LazyItemScope.invoke() {
            WalletEntryRow(entry)
        }
}
