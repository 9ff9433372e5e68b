/*
 * Shows, in primary-coloured title text, that the report has already gone to AJPES.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NativeAjpesSentNotice(
    report: MobileWorkspaceItem,
) {
    Text(
        "This report was sent to AJPES already (${(report.status ?: "").replace('_', ' ')}).",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium,
    )
}
