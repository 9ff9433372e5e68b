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

private class ReservationShareGuestPageItem(
    private val context: Context,
    private val detail: MobileRecordDetail.Reservation,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        // Keyed on the whole detail object, so any change to the reservation rebuilds the lambda,
        // not just a change to reference or guestServicesUrl.
        val shareGuestPageAction =
            remember(context, detail) {
                { shareReservationGuestPage(context, detail.reference, detail.guestServicesUrl) }
            }
        Button(
            onClick = shareGuestPageAction,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            shape = RoundedCornerShape(16.dp),
            content = ComposableSingletonsNativeMobileDetailScreenKt.lambda11,
        )
    }
}
