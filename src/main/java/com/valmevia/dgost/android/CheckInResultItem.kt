package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy-list item wrapper that hands the submit result on to CheckInResultNotice.
 */
internal class CheckInResultItem(
    private val result: CheckInSubmitResult,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // When nothing changed and the composer can skip, the notice is not recomposed.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-273485680, changed, -1, "com.valmevia.dgost.android.CheckInForm.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CheckInRoutineScreen.kt:762)")
        }
        // All rendering of the result is left to CheckInResultNotice.
        CheckInResultNotice(result = result)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
