/*
 * Models the outcome of loading check-in setup; only Ready carries setup data, and Failed carries
 * a message.
 */
package com.valmevia.dgost.android

sealed interface CheckInSetupResult {
    data class Ready(val setup: CheckInSetup) : CheckInSetupResult
    data object SignInRequired : CheckInSetupResult
    data object AccessDenied : CheckInSetupResult
    data class Failed(val message: String) : CheckInSetupResult
}
