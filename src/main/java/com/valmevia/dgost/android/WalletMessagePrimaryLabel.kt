/*
 * Renders the given string as the text of a button's row content.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class WalletMessagePrimaryLabel(
    private val primaryLabel: String,
) {
    /**
     * This needs a RowScope receiver, which Button's content lambda supplies.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = primaryLabel,
        )
    }
}
