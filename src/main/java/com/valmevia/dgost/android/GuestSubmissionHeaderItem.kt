/*
 * Builds the heading for a guest submission, using its status as the subtitle.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.GuestSubmissionHeaderItem(
    detail: MobileRecordDetail.GuestSubmission,
    onBack: () -> Unit,
) {
    // Underscores become spaces, so a status like "checked_in" shows as "checked in".
    DetailHeading(
        "Guest submission",
        detail.status.replace('_', ' '),
        onBack,
    )
}
