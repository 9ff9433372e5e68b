/*
 * Runs when the check-in screen's effect is disposed. It deletes any pending document photo file,
 * then either saves the latest local draft or clears the stored one, depending on the retain flag.
 */
package com.valmevia.dgost.android

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File

internal class CheckInDisposeEffect(
    private val context: Context,
    private val pendingDocumentPhoto: MutableState<File?>,
    private val latestRetainLocalDraft: State<Boolean>,
    private val latestLocalDraft: State<StoredCheckInDraft>,
) : DisposableEffectResult {
    override fun dispose() {
        pendingDocumentPhoto.value?.delete()
        // The flag and draft are read at dispose time, so the stored draft reflects the latest
        // edits.
        if (latestRetainLocalDraft.value) {
            CheckInDraftStore.save(context, latestLocalDraft.value)
        } else {
            CheckInDraftStore.clear(context)
        }
    }
}
