/*
 * Sends a guest report for one workspace item and calls the change or sign-in callback depending
 * on the outcome. It then stores the result and clears the submitting and confirm flags.
 */
package com.valmevia.dgost.android

import androidx.compose.runtime.MutableState
import java.util.UUID

internal suspend fun submitNativeAjpesReport(
    api: MobileOperationsApi,
    item: MobileWorkspaceItem,
    onChanged: () -> Unit,
    onSignIn: () -> Unit,
    resultState: MutableState<MobileCommandResult?>,
    submittingState: MutableState<Boolean>,
    confirmState: MutableState<Boolean>,
) {
    // A new random key is made on each call, so two separate submissions never share one.
    val idempotencyKey = "dgost-ajpes-${UUID.randomUUID()}"
    val result = api.submitGuestReport(item.id, idempotencyKey)
    if (result is MobileCommandResult.Success) {
        onChanged()
    }
    if (result == MobileCommandResult.SignInRequired) {
        onSignIn()
    }
    resultState.value = result
    // Cleared only after the result is stored, which re-enables the confirm button.
    submittingState.value = false
    confirmState.value = false
}
