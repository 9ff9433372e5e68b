package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Fixed "Stay" subtitle under the given title; onBack goes straight to DetailHeading.
 */
internal class DetailMessageStayHeader(
    private val title: String,
    private val onBack: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        DetailHeading(
            title,
            "Stay",
            onBack,
        )
    }
}
