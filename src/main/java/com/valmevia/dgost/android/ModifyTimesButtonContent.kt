/*
 * Fills a button's row with an outlined edit icon and its text; as a top-level val, one lambda
 * instance is passed on every recomposition.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ModifyTimesButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Edit, contentDescription = null)
    Text(" Modify times")
}
