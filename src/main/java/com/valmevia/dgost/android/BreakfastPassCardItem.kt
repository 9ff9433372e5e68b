/*
 * Renders a card where staff set how many people on a breakfast pass have entered, from 0 up to
 * the pass's expectedQuantity, and then save that count. The count lives in a MutableIntState that
 * the caller owns. The minus and plus buttons change it in place, and the card recomposes. The
 * save button passes the pass and the current count to onRecord. While saving is true, that button
 * is disabled and its label changes.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BreakfastPassCardItem(
    private val pass: BreakfastPass,
    private val quantity: MutableIntState,
    private val saving: Boolean,
    private val onRecord: (BreakfastPass, Int) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("People who have entered", style = MaterialTheme.typography.titleMedium)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both onClick and enabled test the same bound, so the count stops at 0. At 1,
                    // a tap makes it 0, and the button then disables.
                    OutlinedButton(
                        onClick = { if (quantity.intValue > 0) quantity.intValue-- },
                        enabled = quantity.intValue > 0
                    ) { decrementLabel() }
                    Text(
                        "${quantity.intValue} / ${pass.expectedQuantity}",
                        style = MaterialTheme.typography.headlineMedium
                    )
                    // The upper bound is expectedQuantity. With 3 expected, a tap moves the count
                    // from 2 to 3, and the button then disables, so the display stops at 3 / 3.
                    OutlinedButton(
                        onClick = {
                            if (quantity.intValue < pass.expectedQuantity) quantity.intValue++
                        },
                        enabled = quantity.intValue < pass.expectedQuantity
                    ) { incrementLabel() }
                }
                // Enabled only when no save is running and the count differs from
                // attendedQuantity. With 2 already recorded, a count of 2 keeps the button off
                // until the count is changed.
                Button(
                    onClick = { onRecord(pass, quantity.intValue) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 54.dp),
                    enabled = !saving && quantity.intValue != pass.attendedQuantity
                ) {
                    recordLabel(saving = saving)
                }
            }
        }
    }
}

@Composable
private fun RowScope.decrementLabel() {
    Icon(Icons.Outlined.Remove, contentDescription = "Decrease")
}

@Composable
private fun RowScope.incrementLabel() {
    Icon(Icons.Outlined.Add, contentDescription = "Increase")
}

@Composable
private fun RowScope.recordLabel(saving: Boolean) {
    Text(if (saving) "Saving breakfast…" else "Save breakfast")
}
