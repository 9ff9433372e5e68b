/*
 * Fills the AJPES edit button's row with an icon and a label that depends on availability.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.NativeAjpesEditButtonLabel(
    submissionAvailability: AjpesSubmissionAvailability,
) {
    Icon(Icons.Outlined.Edit, contentDescription = null)
    Text(
        if (submissionAvailability == AjpesSubmissionAvailability.AlreadySent) {
            " View filed report sheet"
        } else {
            " Modify arrival / departure times"
        },
    )
}
