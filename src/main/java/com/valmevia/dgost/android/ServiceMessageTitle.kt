/*
 * Shows a title string in the theme's headlineSmall style, with no other modifier.
 */
package com.valmevia.dgost.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ServiceMessageTitle(private val title: String) {
    @Composable
    fun Content() {
        Text(text = title, style = MaterialTheme.typography.headlineSmall)
    }
}
