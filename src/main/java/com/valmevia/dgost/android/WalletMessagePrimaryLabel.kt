package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label content for the card's primary button; it runs in the button's RowScope, which is unused
 * here.
 */
internal class WalletMessagePrimaryLabel(
    private val primaryLabel: String,
) {
    // Recompose unless the 0x11 bits read 0x10 and the composer can skip, in which case the
    // label stays as drawn.
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = primaryLabel,
        )
    }
}
