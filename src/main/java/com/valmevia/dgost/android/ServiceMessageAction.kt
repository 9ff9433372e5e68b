/*
 * Renders a full-width filled button whose label and click handler both come from the caller.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ServiceMessageAction(
    private val onAction: () -> Unit,
    private val action: String,
) {
    @Composable
    fun Content() {
        // heightIn sets only a 54 dp minimum, so longer action text can grow the button. Clicks go
        // straight to onAction.
        Button(
            onClick = onAction,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp),
        ) { Text(text = action) }
    }
}
