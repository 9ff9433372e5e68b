/*
 * Holds the submission, pending flag, callbacks and shared state holders for a guest submission
 * list. It can be passed where a LazyListScope content block is expected. Invoking it hands
 * everything to guestSubmissionListItems.
 */
package com.valmevia.dgost.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * The note, working, result and decision states belong to the caller. Items built from this object
 * share them, so edits persist through list rebuilds.
 */
internal class GuestSubmissionListContent(
    private val submission: MobileRecordDetail.GuestSubmission,
    private val pending: Boolean,
    private val onBack: () -> Unit,
    private val context: Context,
    private val noteState: MutableState<String>,
    private val workingState: MutableState<Boolean>,
    private val resultState: MutableState<MobileCommandResult?>,
    private val decisionState: MutableState<Boolean?>,
    private val onOpenPortal: (String) -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * This only forwards the values, so all item layout and behaviour live in
     * guestSubmissionListItems.
     */
    override fun invoke(listScope: LazyListScope) {
        with(listScope) {
            guestSubmissionListItems(
                submission = submission,
                pending = pending,
                onBack = onBack,
                context = context,
                noteState = noteState,
                workingState = workingState,
                resultState = resultState,
                decisionState = decisionState,
                onOpenPortal = onOpenPortal,
            )
        }
    }
}
