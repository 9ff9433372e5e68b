/*
 * Renders one guest's editable check-in review form as a Compose column. Every field reads from
 * the immutable draft and, on edit, hands a copy of it with one field replaced to onDraftChanged.
 * The class keeps no state of its own, so edits only appear once the caller stores the new draft
 * and recomposes with it. The country picker is not drawn here: the citizenship button only sets
 * the shared showCountryPicker flag, and the caller passes the chosen country back in as
 * selectedCountry. Sex and citizenship carry required markers, with red hints while they are blank
 * or unconfirmed.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * guestNumber and guestCount only feed the title; draft is treated as read-only and replaced
 * through onDraftChanged.
 */
internal class GuestReviewCardContent(
    private val guestNumber: Int,
    private val guestCount: Int,
    private val draft: CheckInGuestDraft,
    private val onDraftChanged: (CheckInGuestDraft) -> Unit,
    private val showCountryPicker: MutableState<Boolean>,
    private val selectedCountry: CountryOption?,
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // Builds its own column with 20dp padding and 12dp spacing between fields.
        androidx.compose.foundation.layout.Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // With guestNumber 2 and guestCount 3 this reads "3 · Review guest 2 of 3". With a
                // single guest the suffix is dropped, giving "3 · Review guest 1".
                Text(
                    text = "3 · Review guest $guestNumber" + if (guestCount > 1) " of $guestCount" else "",
                    style = MaterialTheme.typography.titleLarge,
                )
                // Input is cut to its first 141 characters, so longer pasted text is truncated
                // rather than rejected; the same limit applies to the family name.
                OutlinedTextField(
                    value = draft.givenName,
                    onValueChange = { onDraftChanged(draft.copy(givenName = it.take(141))) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Given name") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = draft.familyName,
                    onValueChange = { onDraftChanged(draft.copy(familyName = it.take(141))) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Family name") },
                    singleLine = true,
                )
                // The raw text passes through dateInput before it is stored. The number keyboard
                // is only a hint, so any text that reaches the field still goes through dateInput.
                OutlinedTextField(
                    value = draft.birthDate,
                    onValueChange = { onDraftChanged(draft.copy(birthDate = dateInput(it))) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Birth date") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // The "AI suggestion" tag stays on the label until a chip click clears
                // sexNeedsConfirmation.
                Text(
                    text = if (draft.sexNeedsConfirmation) {
                        "Sex * · AI suggestion"
                    } else {
                        "Sex *"
                    },
                    style = MaterialTheme.typography.labelLarge,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The chips store the codes "M" and "F"; clicking one also confirms a suggested
                    // sex, which clears the suggestion label and hint.
                    FilterChip(
                        selected = draft.sex == "M",
                        onClick = { onDraftChanged(draft.copy(sex = "M", sexNeedsConfirmation = false)) },
                        label = { Text("Male") },
                    )
                    FilterChip(
                        selected = draft.sex == "F",
                        onClick = { onDraftChanged(draft.copy(sex = "F", sexNeedsConfirmation = false)) },
                        label = { Text("Female") },
                    )
                }
                // A blank sex wins over the confirmation case, so only the "not readable" hint
                // shows while sex is blank, even if sexNeedsConfirmation is still true.
                if (draft.sex.isBlank()) {
                    Text(
                        text = "* Not printed or not readable — check the physical ID and select manually.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (draft.sexNeedsConfirmation) {
                    Text(
                        text = "* Low-confidence suggestion from the given name — check the guest/document, then tap Male or Female to confirm.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    text = "Document type",
                    style = MaterialTheme.typography.labelLarge,
                )
                // The chips store the codes "passport" and "id_card". A draft holding any other
                // value shows neither chip selected. Switching type leaves documentNumber
                // unchanged.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FilterChip(
                        selected = draft.documentType == "passport",
                        onClick = { onDraftChanged(draft.copy(documentType = "passport")) },
                        label = { Text("Passport") },
                    )
                    FilterChip(
                        selected = draft.documentType == "id_card",
                        onClick = { onDraftChanged(draft.copy(documentType = "id_card")) },
                        label = { Text("ID card") },
                    )
                }
                // Each edit is passed through alphaNumericInput with 64 before storing. The
                // capitalization and ASCII keyboard options are only requests to the keyboard; the
                // stored text is whatever alphaNumericInput returns.
                OutlinedTextField(
                    value = draft.documentNumber,
                    onValueChange = {
                        onDraftChanged(draft.copy(documentNumber = it.alphaNumericInput(64)))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Document number") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        keyboardType = KeyboardType.Ascii,
                    ),
                    singleLine = true,
                )
                Text(
                    text = "Citizenship *",
                    style = MaterialTheme.typography.labelLarge,
                )
                // Clicking only raises the shared flag that opens the picker. The chosen country
                // comes back through selectedCountry and the draft on a later recomposition, and
                // the button content is built from both.
                OutlinedButton(
                    onClick = { showCountryPicker.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    content = CitizenshipButtonContent(selectedCountry, draft),
                )
                // The hint checks draft.citizenshipCode rather than selectedCountry. It therefore
                // stays visible until the caller writes a code into the draft, even if a country
                // is already selected.
                if (draft.citizenshipCode.isBlank()) {
                    Text(
                        text = "Choose the country from the list; dGost saves its official 3-letter code.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
    }
}
