/*
 * Lazy-list item showing a multi-line note field bound to caller-owned MutableState; each edit
 * writes straight back to that state after truncation, so pasting 600 characters keeps only the
 * first 500.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class NoteFieldItem(
    private val note: MutableState<String>,
) {
    /**
     * The change handler is remembered per note state and rebuilt only when a different state
     * object is passed.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Note input is capped at 500 characters.
        OutlinedTextField(value = note.value, onValueChange = remember(note) {
            { value: String ->
                note.value = value.take(500)
            }
        }, modifier = Modifier.fillMaxWidth(), label = NativeMobileDetailLabels.noteLabel, minLines = 2)
    }
}
