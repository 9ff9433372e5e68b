/*
 * Shows a report as a check-in item card through NativeItemCard and hands that same report to
 * onOpenReport when tapped.
 */
package com.valmevia.dgost.android

import androidx.compose.runtime.Composable

@Composable
internal fun NativeCheckInReportItemCard(
    report: MobileWorkspaceItem,
    onOpenReport: (MobileWorkspaceItem) -> Unit,
) {
    NativeItemCard(
        destination = WorkspaceDestination.CheckIn,
        item = report,
        onOpen = { onOpenReport(report) },
    )
}
