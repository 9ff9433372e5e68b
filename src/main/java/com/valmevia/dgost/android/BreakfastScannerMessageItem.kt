/*
 * Shows a single title string in the headline-small style as one item of a lazy list.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class BreakfastScannerMessageItem(
    private val title: String
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(title, style = MaterialTheme.typography.headlineSmall)
    }
}
