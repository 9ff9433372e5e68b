/*
 * Chooses the button label from the shared submitting flag: a sending text while a submission
 * runs, and the confirm text otherwise.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.NativeAjpesReportButtonLabel(
    submitting: MutableState<Boolean>,
) {
    Text(
        text = if (submitting.value) {
            "Sending\u2026"
        } else {
            "Confirm"
        },
    )
}
