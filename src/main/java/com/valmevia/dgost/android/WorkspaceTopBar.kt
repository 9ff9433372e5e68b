package com.valmevia.dgost.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Home, refresh, debug report and settings are always shown. Only the colour, title and subtitle
 * depend on the destination and showPortal.
 */
@Composable
internal fun WorkspaceTopBar(
    windowSize: AppWindowSize,
    selectedDestination: WorkspaceDestination?,
    showPortal: Boolean,
    onHome: () -> Unit,
    onRefresh: () -> Unit,
    onDebugCapture: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The bar takes the accent of the module on screen; the portal dashboard uses the theme colour.
    val accent = selectedDestination?.let { DGostAccents.forDestination(it) } ?: MaterialTheme.colorScheme.primary
    // Phones show the short navigation label, tablets the full module name.
    val title = when {
        // With no module selected, showPortal alone chooses between the portal title and the app
        // name.
        selectedDestination == null -> if (showPortal) "Dashboard" else "dGost"
        windowSize.isTablet -> selectedDestination.label
        else -> selectedDestination.navigationLabel
    }

    // White content colour becomes the default for the icons and the title. Every destination
    // accent therefore needs enough contrast with white.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = accent,
        contentColor = Color.White,
    ) {
        // The 56 dp height is a minimum, not a fixed height, so the bar can still grow when the
        // subtitle is shown or the font scale is large.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onHome) {
                Icon(Icons.Outlined.Home, contentDescription = "Home")
            }
            // weight(1f) gives the title whatever width the four icon buttons leave. A long name
            // is then cut with an ellipsis instead of pushing the buttons off screen.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (showPortal) {
                    Text(
                        text = "Portal view",
                        style = MaterialTheme.typography.labelMedium,
                        color = Color.White.copy(alpha = 0.8f),
                    )
                }
            }
            IconButton(onClick = onRefresh) {
                Icon(Icons.Outlined.Refresh, contentDescription = "Refresh")
            }
            IconButton(onClick = onDebugCapture) {
                Icon(Icons.Outlined.BugReport, contentDescription = "Send debug report")
            }
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Outlined.Settings, contentDescription = "Settings")
            }
        }
    }
}
