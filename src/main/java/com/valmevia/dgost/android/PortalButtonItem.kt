/*
 * Lazy-list item with a full-width outlined button, at least 52 dp tall, that hands a guest
 * submission's portal path to the caller's onOpenPortal callback.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PortalButtonItem(
    private val onOpenPortal: (String) -> Unit,
    private val detail: MobileRecordDetail.GuestSubmission,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The click lambda is keyed on both the callback and the detail, so it is rebuilt when
        // either changes and opens the current record's path.
        OutlinedButton(onClick = remember(onOpenPortal, detail) {
            {
                onOpenPortal.openPortal(detail)
            }
        }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            content = NativeMobileDetailLabels.openInPortalLabel)
    }

    // Falls back to the submissions list when the record has no web path.
    private fun ((String) -> Unit).openPortal(detail: MobileRecordDetail.GuestSubmission) {
        // A null webPath opens /guests/submissions; any other path is passed on unchanged.
        this.invoke(detail.webPath ?: "/guests/submissions")
    }
}
