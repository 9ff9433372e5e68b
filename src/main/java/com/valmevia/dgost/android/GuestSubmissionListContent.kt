package com.valmevia.dgost.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Wraps the guest submission list arguments in a callable LazyListScope block; the mutable states
 * are shared with the caller, so writes made by the items are visible outside.
 */
internal class GuestSubmissionListContent(
    private val submission: MobileRecordDetail.GuestSubmission,
    private val enabled: Boolean,
    private val onBack: () -> Unit,
    private val context: Context,
    private val noteState: MutableState<String>,
    private val workingState: MutableState<Boolean>,
    private val resultState: MutableState<MobileCommandResult?>,
    private val confirmState: MutableState<Boolean?>,
    private val onOpenPortal: (String) -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * Passes each field to guestSubmissionListItems by name, so adding a parameter there means
     * adding it here too.
     */
    override fun invoke(p1: LazyListScope) {
        with(p1) {
            guestSubmissionListItems(
                submission = submission,
                enabled = enabled,
                onBack = onBack,
                context = context,
                noteState = noteState,
                workingState = workingState,
                resultState = resultState,
                confirmState = confirmState,
                onOpenPortal = onOpenPortal,
            )
        }
    }
}
