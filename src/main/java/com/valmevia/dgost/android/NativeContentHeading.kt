/*
 * Renders a destination's heading from the snapshot's summary alone, using NativeHeading.
 */
package com.valmevia.dgost.android

import androidx.compose.runtime.Composable

@Composable
internal fun NativeContentHeading(destination: WorkspaceDestination, snapshot: MobileWorkspaceSnapshot) {
    NativeHeading(destination, snapshot.summary)
}
