/*
 * Lists a guest submission's stay dates and guest count in a detail card, followed by email, phone
 * and submission time when present.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.GuestSubmissionCardItem(
    detail: MobileRecordDetail.GuestSubmission,
) {
    DetailCard {
        // listOfNotNull drops a missing date. Both dates give "arrival → departure", one gives
        // just that date, and none gives an empty value.
        DetailRow(
            "Stay",
            listOfNotNull(
                detail.arrivalDate,
                detail.departureDate,
            ).joinToString(" → "),
        )
        DetailRow(
            "Guests",
            detail.guestCount.toString(),
        )
        // Each optional row is left out entirely when its field is null, rather than shown blank.
        detail.email?.let {
            DetailRow(
                "Email",
                it,
            )
        }
        detail.phone?.let {
            DetailRow(
                "Phone",
                it,
            )
        }
        detail.submittedAt?.let {
            DetailRow(
                "Submitted",
                it,
            )
        }
    }
}
