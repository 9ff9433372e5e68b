/*
 * Outcome of a mobile command: success with message and status, sign-in required, access denied,
 * or failure.
 */
package com.valmevia.dgost.android

sealed interface MobileCommandResult {
    data class Success(val message: String, val status: String) : MobileCommandResult
    data object SignInRequired : MobileCommandResult
    data object AccessDenied : MobileCommandResult
    data class Failed(val message: String) : MobileCommandResult
}
