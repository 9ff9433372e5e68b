/*
 * Draws an outlined full-width button that sends a report's path to onOpenPortal. Its label comes
 * from NativeAjpesEditButtonLabel, which picks the wording from the submission availability.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.NativeAjpesPortalButton(
    onOpenPortal: (String) -> Unit,
    report: MobileWorkspaceItem,
    submissionAvailability: AjpesSubmissionAvailability,
) {
    OutlinedButton(
        // Without a web path of its own the report opens the guest reporting page.
        onClick = { onOpenPortal(report.webPath ?: "/guests/reporting") },
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        shape = RoundedCornerShape(16.dp),
    ) {
        NativeAjpesEditButtonLabel(submissionAvailability)
    }
}
