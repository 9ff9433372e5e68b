/*
 * Wraps a command result as a callable lazy-list item that renders it through CommandNotice.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CommandNoticeItem(
    private val result: MobileCommandResult,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CommandNotice(result)
    }
}
