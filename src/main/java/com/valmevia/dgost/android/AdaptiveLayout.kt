/*
 * Classifies the screen width in dp into a window size class for Compose layouts, and derives
 * tablet and wide-navigation flags from that class.
 */
package com.valmevia.dgost.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Example: 700 dp is Medium, so it counts as a tablet but does not get wide navigation.
 */
internal fun classifyWindowWidth(widthDp: Int) = when {
    widthDp < 600 -> AppWindowSize.Compact
    widthDp < 840 -> AppWindowSize.Medium
    else -> AppWindowSize.Expanded
}

internal val AppWindowSize.isTablet get() = this != AppWindowSize.Compact
internal val AppWindowSize.hasWideNavigation get() = this == AppWindowSize.Expanded

@Composable
internal fun rememberAppWindowSize(): AppWindowSize {
    val configuration = LocalConfiguration.current
    return classifyWindowWidth(configuration.screenWidthDp)
}
