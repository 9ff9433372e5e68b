/*
 * Shows a submission as a check-in item card through NativeItemCard and passes that same item to
 * onOpenSubmission when tapped.
 */
package com.valmevia.dgost.android

import androidx.compose.runtime.Composable

@Composable
internal fun NativeCheckInSubmissionCard(
    item: MobileWorkspaceItem,
    onOpenSubmission: (MobileWorkspaceItem) -> Unit,
) {
    NativeItemCard(
        destination = WorkspaceDestination.CheckIn,
        item = item,
        onOpen = { onOpenSubmission(item) },
    )
}
