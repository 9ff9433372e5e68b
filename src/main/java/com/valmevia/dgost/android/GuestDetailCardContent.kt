/*
 * Renders a submitted guest's details inside a card column: the display name as a title, then one
 * labelled DetailRow for each optional field that is non-null, so missing fields leave no empty
 * rows behind.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class GuestDetailCardContent(
    private val guest: SubmittedGuest,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(guest.displayName, style = MaterialTheme.typography.titleMedium)
        guest.birthDate?.let { DetailRow("Birth date", it) }
        guest.citizenshipCode?.let { DetailRow("Citizenship", it) }
        // Underscores become spaces for display, so NATIONAL_ID shows as NATIONAL ID.
        guest.documentType?.let { DetailRow("Document", it.replace('_', ' ')) }
        guest.maskedDocumentNumber?.let { DetailRow("Number", it) }
        // Stay row shows whichever of arrival and departure dates are present.
        listOfNotNull(guest.arrivalDate, guest.departureDate).joinToString(" \u2192 ").takeIf { it.isNotBlank() }?.let {
            // With neither date present the joined text is blank, so the row is skipped.
            DetailRow("Stay", it)
        }
    }
}
