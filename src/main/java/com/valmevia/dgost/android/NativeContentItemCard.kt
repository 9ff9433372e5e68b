/*
 * Shows any workspace item as a card for the given destination and reports the tapped item to
 * onOpenItem.
 */
package com.valmevia.dgost.android

import androidx.compose.runtime.Composable

@Composable
internal fun NativeContentItemCard(
    destination: WorkspaceDestination,
    item: MobileWorkspaceItem,
    onOpenItem: (MobileWorkspaceItem) -> Unit,
) {
    NativeItemCard(destination, item, { onOpenItem(item) })
}
