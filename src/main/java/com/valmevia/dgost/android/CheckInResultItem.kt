/*
 * Wraps a submit result as a lazy-list item by handing it unchanged to CheckInResultNotice, which
 * does all the rendering.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CheckInResultItem(
    private val result: CheckInSubmitResult,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        CheckInResultNotice(result = result)
    }
}
