/*
 * Shows a lazy-list card with a refresh icon, a message and one full-width action button. The
 * caller supplies the text and the click handler.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DetailMessageCardItem(
    message: String,
    onPrimary: () -> Unit,
    primaryLabel: String,
) {
    DetailCard {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it and read only the message and button label.
        Icon(
            Icons.Outlined.Refresh,
            contentDescription = null,
        )
        Text(
            text = message,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The button spans the card width and is at least 56dp tall, so the single primary action
        // stays a large touch target.
        Button(
            onClick = onPrimary,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            content = {
                Text(
                    primaryLabel,
                )
            },
        )
    }
}
