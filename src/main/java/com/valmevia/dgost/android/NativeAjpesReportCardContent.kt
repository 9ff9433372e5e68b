/*
 * Shows a report's fields as detail rows, and the subtitle and detail rows appear only when
 * non-null.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.NativeAjpesReportCardContent(
    report: MobileWorkspaceItem,
) {
    DetailRow("Type", report.title)
    report.subtitle?.let { subtitle ->
        DetailRow("Business date", subtitle)
    }
    report.detail?.let { detail ->
        DetailRow("Rows", detail)
    }
    // A null status shows as empty, and underscores become spaces, so "in_review" reads "in
    // review".
    DetailRow("State", (report.status ?: "").replace('_', ' '))
}
