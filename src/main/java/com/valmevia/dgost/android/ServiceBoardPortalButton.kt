/*
 * Draws a full-width outlined button that opens the service portal through a callback the caller
 * supplies.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ServiceBoardPortalButton(
    private val onOpenPortal: () -> Unit,
) {
    @Composable
    fun Content() {
        // The label comes from ShellRouteAction.OpenServicePortal. The 52 dp is only a minimum
        // height, so longer content can make the button taller.
        OutlinedButton(
            onClick = onOpenPortal,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
        ) { Text(ShellRouteAction.OpenServicePortal.label) }
    }
}
