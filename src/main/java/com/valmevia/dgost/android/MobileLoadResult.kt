/*
 * Possible outcomes of loading a workspace: a ready snapshot, sign-in needed, API unavailable, or
 * a failure message.
 */
package com.valmevia.dgost.android

internal sealed interface MobileLoadResult {
    data class Ready(val snapshot: MobileWorkspaceSnapshot) : MobileLoadResult
    data object SignInRequired : MobileLoadResult
    data object ApiNotAvailable : MobileLoadResult
    data class Failed(val message: String) : MobileLoadResult
}
