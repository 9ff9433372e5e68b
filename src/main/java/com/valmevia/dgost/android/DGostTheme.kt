/*
 * Provides the app's Material 3 color scheme and wraps composable content in it, with a teal
 * primary, blue secondary and green tertiary.
 */
package com.valmevia.dgost.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The reception teal of the home hero leads; the module accents stay in DGostAccents.
private val DGostLightColors = lightColorScheme(
    primary = Color(0xFF0E6E6B),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCDEDE9),
    onPrimaryContainer = Color(0xFF00201E),
    secondary = Color(0xFF1D5FA8),
    onSecondary = Color.White,
    tertiary = Color(0xFF4A7A2A),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFDDEFCC),
    onTertiaryContainer = Color(0xFF0F2000),
    background = Color(0xFFF5F7F6),
    surface = Color(0xFFFCFDFC),
    surfaceVariant = Color(0xFFE3ECEA),
    onSurfaceVariant = Color(0xFF414947),
)

@Composable
fun DGostTheme(content: @Composable () -> Unit) {
    // Only colorScheme is set, so typography and shapes keep the MaterialTheme defaults, and the
    // light colors apply whatever the system's dark-mode setting.
    MaterialTheme(
        colorScheme = DGostLightColors,
        content = content,
    )
}
