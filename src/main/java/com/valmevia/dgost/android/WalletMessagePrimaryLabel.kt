package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Label content for the card's primary button; it runs in the button's RowScope, which is unused
 * here.
 */
@Suppress("FunctionName")
internal class WalletMessagePrimaryLabel(
    private val primaryLabel: String,
) : Function3<RowScope, Composer, Int, Unit> {
    
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        // Recompose unless the 0x11 bits read 0x10 and the composer can skip, in which case the
        // label stays as drawn.
        if ((changed and 0x11) != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1414713404, changed, -1, "com.valmevia.dgost.android.WalletMessage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WalletScreen.kt:246)")
            }
            Text(
                text = primaryLabel,
                composer = composer,
                changed = 0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
