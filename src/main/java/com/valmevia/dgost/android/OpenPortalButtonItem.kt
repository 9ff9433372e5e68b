package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item holding a full-width outlined button that calls onOpenPortal; its label comes
 * from a shared singleton lambda.
 */
@Suppress("FunctionName")
internal class OpenPortalButtonItem(
    private val onOpenPortal: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Same skip rule as the other item bodies: recompose unless the change bits are 0x10 and
        // the composer is skipping.
        if ((changed and 0x11) != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(999504556, changed, -1, "com.valmevia.dgost.android.WalletContent.<anonymous>.<anonymous>.<anonymous> (WalletScreen.kt:355)")
            }
            OutlinedButton(
                onClick = onOpenPortal,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                shape = RoundedCornerShape(16.dp),
                content = `ComposableSingletons$WalletScreenKt`.`lambda-6`,
                composer = composer,
                changed = 805306416,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
