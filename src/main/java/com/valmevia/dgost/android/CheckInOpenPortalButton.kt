/*
 * Renders a full-width outlined button that calls the supplied callback to open check-ins in the
 * portal; it sets no enabled flag, so it stays clickable during submission or scanning.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CheckInOpenPortalButton(
    private val onOpenPortal: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        OutlinedButton(
            onClick = onOpenPortal,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            content = CheckInFormButtonLabels.openCheckInsInPortalLabel,
        )
    }
}
