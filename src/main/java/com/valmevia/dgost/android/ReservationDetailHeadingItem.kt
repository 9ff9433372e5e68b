/*
 * Shows a reservation's lead name and reference as a detail heading with a back action.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ReservationDetailHeadingItem(
    detail: MobileRecordDetail.Reservation,
    onBack: () -> Unit,
) {
    DetailHeading(
        detail.leadName,
        detail.reference,
        onBack,
    )
}
