/*
 * Passes a fixed "AJPES report" label, the report title and the back callback to DetailHeading, in
 * that order.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NativeAjpesReportHeading(
    report: MobileWorkspaceItem,
    onBack: () -> Unit,
) {
    DetailHeading(
        "AJPES report",
        report.title,
        onBack,
    )
}
