/*
 * Draws the given vector as a decorative icon tinted with the theme's primary color.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Icon content for the card's header surface; it takes no scope.
 */
internal class WalletMessageIcon(
    private val icon: ImageVector,
) {
    @Composable
    operator fun invoke() {
        // A null contentDescription leaves the icon unlabeled for accessibility. Padding comes
        // before size, so the 30.dp icon takes 11 + 30 + 11 = 52.dp per side.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(11.dp).size(30.dp),
        )
    }
}
