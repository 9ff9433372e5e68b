/*
 * Models the outcome of submitting a check-in; Success, ValidationFailed and Failed carry
 * messages, and Failed's resultUncertain flag defaults to false.
 */
package com.valmevia.dgost.android

sealed interface CheckInSubmitResult {
    data class Success(val message: String) : CheckInSubmitResult
    data class ValidationFailed(val message: String) : CheckInSubmitResult
    data object SignInRequired : CheckInSubmitResult
    data object AccessDenied : CheckInSubmitResult
    data class Failed(val message: String, val resultUncertain: Boolean = false) : CheckInSubmitResult
}
