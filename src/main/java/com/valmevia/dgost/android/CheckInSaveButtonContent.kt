/*
 * Fills the save button's row with either a progress spinner and saving text or an icon and a save
 * label, chosen by the submitting flag that CheckInSaveButton passes in.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CheckInSaveButtonContent(
    private val submitting: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The same submitting flag also disables the button, so the spinner state shows on a
        // button that cannot be clicked again.
        if (submitting) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.dp,
            )
            // The leading space in each label keeps the text off the 22 dp spinner or the icon,
            // because the row adds no spacer of its own.
            Text(" Saving to dGost…")
        } else {
            Icon(Icons.Outlined.PersonAddAlt, contentDescription = null)
            Text(" Save check-in to dGost")
        }
    }
}
