/*
 * Sends a readiness call for one room and target, then updates the caller's Compose state from the
 * result it returns.
 */
package com.valmevia.dgost.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun readinessRefresh(
    api: ServiceTasksApi,
    room: ServiceRoom,
    target: String,
    onSignIn: () -> Unit,
    localRefresh: MutableIntState,
    notice: MutableState<MobileCommandResult?>,
) {
    val result = api.readiness(room.id, target)
    if (result is MobileCommandResult.Success) {
        // Only a Success result bumps this counter, which its observers can use to reload.
        localRefresh.intValue += 1
    }
    if (result == MobileCommandResult.SignInRequired) {
        onSignIn()
    }
    // The notice gets every result, after any sign-in prompt.
    notice.value = result
}
