package com.valmevia.dgost.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Body of the wallet message card: icon tile, title, message, then the primary action above the
 * portal action.
 */
@Suppress("FunctionName")
internal class WalletMessageCard(
    private val title: String,
    private val message: String,
    private val onPrimary: () -> Unit,
    private val onOpenPortal: () -> Unit,
    private val icon: ImageVector,
    private val primaryLabel: String,
) : Function3<ColumnScope, Composer, Int, Unit> {
    
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // Skips the whole card body only when the change bits show no new inputs and the composer
        // is skipping.
        if ((changed and 0x11) != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-349971734, changed, -1, "com.valmevia.dgost.android.WalletMessage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WalletScreen.kt:225)")
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                modifier = Modifier.padding(22.dp),
                content = {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.primaryContainer,
                        content = rememberComposableLambda(-33406407, true, WalletMessageIcon(icon), composer, 54),
                        composer = composer,
                        changed = 12582912,
                    )
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleLarge,
                        composer = composer,
                        changed = 0,
                    )
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodyLarge,
                        composer = composer,
                        changed = 0,
                    )
                    Button(
                        onClick = onPrimary,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        shape = RoundedCornerShape(16.dp),
                        composer = composer,
                        changed = 805306416,
                        content = rememberComposableLambda(-1414713404, true, WalletMessagePrimaryLabel(primaryLabel), composer, 54),
                    )
                    OutlinedButton(
                        onClick = onOpenPortal,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        shape = RoundedCornerShape(16.dp),
                        composer = composer,
                        changed = 805306416,
                        content = `ComposableSingletons$WalletScreenKt`.`lambda-2`,
                    )
                },
                composer = composer,
                changed = 6,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
