/*
 * Renders, as one lazy-list item, a full-width outlined button that runs the caller's onAgain
 * callback when tapped.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class BreakfastPassCardAgainItem(
    private val onAgain: () -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        OutlinedButton(
            onClick = onAgain,
            modifier = Modifier.fillMaxWidth()
        ) {
            againLabel()
        }
    }
}

/**
 * Declared on RowScope because the button's content lambda runs in a row scope, which is the only
 * place this can be called.
 */
@Composable
private fun RowScope.againLabel() {
    Text("Scan another guest")
}
