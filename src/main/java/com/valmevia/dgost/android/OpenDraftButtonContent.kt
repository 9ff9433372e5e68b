/*
 * Fills a button's row with the outlined edit icon, also used by ModifyTimesButtonContent,
 * followed by its text after a space at the start of the string.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val OpenDraftButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Edit, contentDescription = null)
    Text(" Open draft · save to dGost")
}
