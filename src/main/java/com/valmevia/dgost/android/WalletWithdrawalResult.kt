package com.valmevia.dgost.android

/**
 * ValidationFailed is distinct from Failed: the request was refused and can be corrected.
 */
sealed interface WalletWithdrawalResult {
    data class Success(val message: String) : WalletWithdrawalResult
    data class ValidationFailed(val message: String) : WalletWithdrawalResult
    /**
     * SignInRequired and AccessDenied carry no message, so any text shown for them must come from
     * the caller.
     */
    data object SignInRequired : WalletWithdrawalResult
    data object AccessDenied : WalletWithdrawalResult
    data class Failed(val message: String) : WalletWithdrawalResult
}
