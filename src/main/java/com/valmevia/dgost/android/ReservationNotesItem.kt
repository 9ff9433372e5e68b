/*
 * Wraps the notes row in a detail card so the notes form their own list item.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ReservationNotesItem(
    notes: String,
) {
    DetailCard {
        ReservationNotesRow(notes)
    }
}
