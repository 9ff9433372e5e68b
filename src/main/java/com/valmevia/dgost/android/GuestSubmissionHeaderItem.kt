package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Shows the submission status as the subtitle, replacing underscores with spaces, e.g.
 * "PENDING_REVIEW" becomes "PENDING REVIEW".
 */
internal class GuestSubmissionHeaderItem(
    private val detail: MobileRecordDetail.GuestSubmission,
    private val onBack: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        DetailHeading(
            "Guest submission",
            detail.status.replace('_', ' '),
            onBack,
        )
    }
}
