/*
 * Puts a detail heading over the given title, with the fixed subtitle "Stay" and a back action.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.DetailMessageStayHeader(
    title: String,
    onBack: () -> Unit,
) {
    DetailHeading(
        title,
        "Stay",
        onBack,
    )
}
