/*
 * Fills a button's row with an outlined person-add icon and its text; the icon has a null
 * contentDescription, and the space at the start of the string keeps it apart from the text.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val AddCheckInButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.PersonAddAlt, contentDescription = null)
    Text(" Add new check-in")
}
