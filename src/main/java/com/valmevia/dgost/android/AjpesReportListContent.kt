/*
 * Bundles everything one AJPES report list needs into an object that can be passed where a
 * LazyListScope content block is expected. When invoked, it adds the items built by
 * ajpesReportListItems. The submitting, confirm and result states are not owned here. The caller
 * creates them and these items read and write them.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Implementing the function type lets an instance be handed to a lazy list directly, since
 * function values with and without a receiver are interchangeable in Kotlin.
 */
internal class AjpesReportListContent(
    private val canSend: Boolean,
    private val availability: AjpesSubmissionAvailability,
    private val report: MobileWorkspaceItem,
    private val onBack: () -> Unit,
    private val submittingState: MutableState<Boolean>,
    private val onOpenPortal: (String) -> Unit,
    private val confirmState: MutableState<Boolean>,
    private val resultState: MutableState<MobileCommandResult?>,
) : (LazyListScope) -> Unit {
    /**
     * Forwards every stored value unchanged to ajpesReportListItems, with the given scope as
     * receiver.
     */
    override fun invoke(listScope: LazyListScope) {
        with(listScope) {
            // Named arguments keep each stored field matched to its parameter even if the
            // parameter order of ajpesReportListItems changes.
            ajpesReportListItems(
                canSend = canSend,
                availability = availability,
                report = report,
                onBack = onBack,
                submittingState = submittingState,
                onOpenPortal = onOpenPortal,
                confirmState = confirmState,
                resultState = resultState,
            )
        }
    }
}
