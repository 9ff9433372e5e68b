/*
 * Shows a non-null notice as a lazy-list item by passing it to WalletNoticeCard.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WalletNoticeItem(
    private val notice: WalletNotice,
) {
    @Composable
        fun LazyItemScope.invoke() {
            WalletNoticeCard(notice)
        }
}
