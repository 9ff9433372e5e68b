/*
 * Renders a full-width outlined button, at least 54 dp tall. Tapping it calls shareBreakfastPass
 * with the reservation reference and passUrl.
 */
package com.valmevia.dgost.android

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ReservationSharePassItem(
    context: Context,
    detail: MobileRecordDetail.Reservation,
    passUrl: String,
) {
    // Remembering the click lambda keeps it across recompositions. It is rebuilt only when
    // context, the whole detail object or passUrl changes, because all three are keys.
    val sharePassAction =
        remember(context, detail, passUrl) {
            { shareBreakfastPass(context, detail.reference, passUrl) }
        }
    OutlinedButton(
        onClick = sharePassAction,
        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
        content = NativeMobileDetailLabels.shareBreakfastPassLabel,
    )
}
