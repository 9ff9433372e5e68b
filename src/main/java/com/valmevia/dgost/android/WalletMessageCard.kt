/*
 * Draws a padded message card that stacks an icon on a tinted surface, a title, body text, a
 * full-width primary button and an outlined portal button. The icon and the primary label are
 * built by WalletMessageIcon and WalletMessagePrimaryLabel, which are created fresh and invoked on
 * each composition. The outlined button's label comes from
 * WalletPortalButtonLabels.openPortalLabel. Both click callbacks come from the caller, and the
 * card keeps no state of its own.
 */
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Every input is a read-only constructor value, so showing different text, icon or callbacks needs
 * a new instance.
 */
internal class WalletMessageCard(
    private val title: String,
    private val message: String,
    private val onPrimary: () -> Unit,
    private val onOpenPortal: () -> Unit,
    private val icon: ImageVector,
    private val primaryLabel: String,
) {
    /**
     * This needs a ColumnScope receiver to be called, although the body lays its children out in
     * its own nested Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Children stack in declaration order with 14.dp between each, so moving a call changes
        // the on-screen order.
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.padding(22.dp),
            content = {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                    content = { WalletMessageIcon(icon)() },
                )
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Button(
                    onClick = onPrimary,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    shape = RoundedCornerShape(16.dp),
                    content = { with(WalletMessagePrimaryLabel(primaryLabel)) { invoke() } },
                )
                OutlinedButton(
                    onClick = onOpenPortal,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    shape = RoundedCornerShape(16.dp),
                    content = WalletPortalButtonLabels.openPortalLabel,
                )
            },
        )
    }
}
