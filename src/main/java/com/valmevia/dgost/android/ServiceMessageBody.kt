/*
 * Shows a message string as body text in the theme's onSurfaceVariant color.
 */
package com.valmevia.dgost.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ServiceMessageBody(private val message: String) {
    @Composable
    fun Content() {
        Text(text = message, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
