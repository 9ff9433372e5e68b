/*
 * Draws a full-width outlined button in a lazy list item. Tapping it runs the supplied callback,
 * and its label comes from WalletPortalButtonLabels.openWalletInPortalLabel.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OpenPortalButtonItem(
    private val onOpenPortal: () -> Unit,
) {
    /**
     * As an extension on LazyItemScope, this can only be called where a LazyItemScope receiver is
     * in scope, such as inside an item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        OutlinedButton(
            onClick = onOpenPortal,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = RoundedCornerShape(16.dp),
            content = WalletPortalButtonLabels.openWalletInPortalLabel,
        )
    }
}
