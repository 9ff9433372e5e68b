/*
 * Wraps the report's field rows in a DetailCard for use as a lazy list item.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NativeAjpesReportCardItem(
    report: MobileWorkspaceItem,
) {
    DetailCard {
        NativeAjpesReportCardContent(report)
    }
}
