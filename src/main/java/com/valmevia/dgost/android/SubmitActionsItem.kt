/*
 * Lazy-list item with side-by-side Reject and Approve buttons that run no action themselves but
 * record the choice in requestedAction, false for reject and true for approve, for the caller that
 * owns that state to act on. Both buttons stay disabled while submitting is true, which blocks a
 * second choice during a submission. The row only writes requestedAction and never resets it.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SubmitActionsItem(
    private val submitting: MutableState<Boolean>,
    private val requestedAction: MutableState<Boolean?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each button takes weight 1f, so after the 10 dp gap they split the row width evenly; Top
        // alignment keeps their tops level if one grows taller.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = remember {
                {
                    requestedAction.value = false
                }
            }, modifier = Modifier.weight(1f).heightIn(min = 54.dp), enabled = !submitting.value,
                content = NativeMobileDetailLabels.rejectLabel)
            // Approve is a filled Button while Reject is outlined, and both share the same 54 dp
            // minimum height.
            Button(onClick = remember {
                {
                    requestedAction.value = true
                }
            }, modifier = Modifier.weight(1f).heightIn(min = 54.dp), enabled = !submitting.value,
                content = NativeMobileDetailLabels.approveLabel)
        }
    }
}
