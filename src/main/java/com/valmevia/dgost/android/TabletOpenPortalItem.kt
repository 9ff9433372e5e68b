/*
 * Renders one lazy-list item: a full-width outlined button that runs the stored callback on click.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TabletOpenPortalItem(
    private val onOpenPortal: () -> Unit,
) {
    /**
     * Member extension without operator: call invoke() from a LazyItemScope block while this
     * instance is in scope.
     */
    @Composable
        fun LazyItemScope.invoke() {
            // heightIn sets only a 52dp minimum, so taller content still grows the button.
            OutlinedButton(
                onClick = onOpenPortal,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                shape = RoundedCornerShape(16.dp),
            ) { Text("Портал") }
        }
}
