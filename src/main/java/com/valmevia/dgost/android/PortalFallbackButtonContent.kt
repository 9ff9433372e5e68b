/*
 * Fills a button's row with an outlined open-in-browser icon and its text; the icon has a null
 * contentDescription, so the text is what labels the button.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PortalFallbackButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.OpenInBrowser, contentDescription = null)
    Text(" Portal fallback")
}
