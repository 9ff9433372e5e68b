/*
 * Passes a command result straight to CommandNotice from within a lazy list item scope.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NativeAjpesCommandNotice(
    result: MobileCommandResult,
) {
    CommandNotice(result)
}
