package com.valmevia.dgost.android

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ReservationShareGuestPageItem(
    context: Context,
    detail: MobileRecordDetail.Reservation,
) {
    // Keyed on the whole detail object, so any change to the reservation rebuilds the lambda,
    // not just a change to reference or guestServicesUrl. Without a guest page there is nothing
    // to share.
    val shareGuestPageAction: () -> Unit =
        remember(context, detail) {
            { detail.guestServicesUrl?.let { shareReservationGuestPage(context, detail.reference, it) } }
        }
    Button(
        onClick = shareGuestPageAction,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        shape = RoundedCornerShape(16.dp),
        content = NativeMobileDetailLabels.shareGuestPageLabel,
    )
}
