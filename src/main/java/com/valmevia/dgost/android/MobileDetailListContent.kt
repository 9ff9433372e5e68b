package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Holds the arguments for one detail screen as a LazyListScope lambda, so the list body can be
 * passed where an extension-function block is expected.
 */
class MobileDetailListContent(
    private val enabled: Boolean,
    private val availability: AjpesSubmissionAvailability,
    private val item: MobileWorkspaceItem,
    private val onBack: () -> Unit,
    private val expandedState: MutableState<Boolean>,
    private val onAction: (SubmissionAction) -> Unit,
    private val confirmState: MutableState<SubmissionAction?>,
    private val dismissState: MutableState<Boolean>,
) : LazyListScope.() -> Unit {
    /**
     * Forwards every stored value unchanged to mobileDetailListItems, with the given scope as
     * receiver.
     */
    override fun invoke(p1: LazyListScope) {
        with(p1) {
            mobileDetailListItems(
                enabled = enabled,
                availability = availability,
                item = item,
                onBack = onBack,
                expandedState = expandedState,
                onAction = onAction,
                confirmState = confirmState,
                dismissState = dismissState,
            )
        }
    }
}
