/*
 * Draws the same NativeHeading from the snapshot summary that NativeContentHeading does.
 */
package com.valmevia.dgost.android

import androidx.compose.runtime.Composable

@Composable
internal fun NativeContentTrailingHeading(destination: WorkspaceDestination, snapshot: MobileWorkspaceSnapshot) {
    NativeHeading(destination, snapshot.summary)
}
