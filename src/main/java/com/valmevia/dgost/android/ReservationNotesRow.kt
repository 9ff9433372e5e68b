/*
 * Shows the notes text as a single detail row labelled Notes.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ReservationNotesRow(
    notes: String,
) {
    DetailRow("Notes", notes)
}
