/*
 * Draws a full-width text button for a lazy list item, with the caller's row content as its label.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class MrzScanAgainItem(
    private val onScanAgain: () -> Unit,
    private val content: @Composable RowScope.() -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The callback is passed through unchanged, so each click calls onScanAgain with no
        // arguments.
        TextButton(
            onClick = onScanAgain,
            modifier = Modifier.fillMaxWidth(),
            content = content
        )
    }
}
