package com.valmevia.dgost.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Wraps the guest submission list arguments in a callable LazyListScope block; the mutable states
 * are shared with the caller, so writes made by the items are visible outside.
 */
class GuestSubmissionListContent(
    private val submission: MobileRecordDetail.GuestSubmission,
    private val enabled: Boolean,
    private val onBack: () -> Unit,
    private val context: Context,
    private val sendingState: MutableState<String?>,
    private val errorState: MutableState<String?>,
    private val resultState: MutableState<AjpesEVisitorsSendResult?>,
    private val confirmState: MutableState<MobileGuestAction?>,
    private val onAction: (MobileGuestAction) -> Unit,
) : LazyListScope.() -> Unit {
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
                sendingState = sendingState,
                errorState = errorState,
                resultState = resultState,
                confirmState = confirmState,
                onAction = onAction,
            )
        }
    }
}
