/*
 * Lazy-list item that places a guest's detail content inside a DetailCard's column scope.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GuestDetailItem(
    private val guest: SubmittedGuest,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DetailCard { GuestDetailCardContent(guest)(this) }
    }
}
