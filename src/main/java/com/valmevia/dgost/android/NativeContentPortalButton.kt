/*
 * Passes a destination and its portal callback unchanged to AdvancedPortalButton.
 */
package com.valmevia.dgost.android

import androidx.compose.runtime.Composable

@Composable
internal fun NativeContentPortalButton(destination: WorkspaceDestination, onOpenPortal: (String) -> Unit) {
    AdvancedPortalButton(destination, onOpenPortal)
}
