/*
 * Draws a full-width filled button that hands the given path to onOpenPortal on tap. The caller
 * chooses both the destination and the label content.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.InvoiceDetailPortalButton(
    onOpenPortal: (String) -> Unit,
    path: String,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = { onOpenPortal(path) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
        shape = RoundedCornerShape(16.dp),
        content = content,
    )
}
