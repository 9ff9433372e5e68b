/*
 * Draws a full-width outlined button for a lazy list item, with the caller's row content as its
 * label. On click it hands the MrzResult fixed at construction to onUseAndScanNext.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MrzUseAndScanNextItem(
    private val onUseAndScanNext: (MrzResult) -> Unit,
    private val result: MrzResult,
    private val content: @Composable RowScope.() -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OutlinedButton(
            onClick = { onUseAndScanNext(result) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            shape = RoundedCornerShape(16.dp),
            content = content
        )
    }
}
