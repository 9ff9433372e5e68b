/*
 * Adapts a checked-in guest and its optional report to PresentGuestCard for the check-in screen.
 */
package com.valmevia.dgost.android

import androidx.compose.runtime.Composable

@Composable
internal fun NativeCheckInGuestCard(
    guest: CheckedInGuest,
    report: MobileWorkspaceItem?,
    onOpenPortal: (String) -> Unit,
    onOpenReport: (MobileWorkspaceItem) -> Unit,
) {
    // When report is null, both taps open the "/guests/reporting" portal path; otherwise editing
    // opens report.webPath.
    PresentGuestCard(
        guest = guest,
        hasReport = report != null,
        onEdit = { onOpenPortal(report?.webPath ?: "/guests/reporting") },
        onOpenReport = { if (report != null) onOpenReport(report) else onOpenPortal("/guests/reporting") },
    )
}
