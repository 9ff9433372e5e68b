package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item for opening the portal. It has no enabled flag, so it stays clickable in every
 * form state.
 */
internal class CheckInOpenPortalButton(
    private val onOpenPortal: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Reuses the prior group when the change bits show no new input and skipping is allowed.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(144826865, changed, -1, "com.valmevia.dgost.android.CheckInForm.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CheckInRoutineScreen.kt:982)")
        }
        // Its minimum height is 52 dp, between the discard (48) and save (58) buttons.
        OutlinedButton(
            onClick = onOpenPortal,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            content = `ComposableSingletons$CheckInRoutineScreenKt`.`lambda-25`,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
