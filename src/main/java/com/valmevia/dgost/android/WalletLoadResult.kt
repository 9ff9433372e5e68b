package com.valmevia.dgost.android

sealed interface WalletLoadResult {
    data class Ready(val snapshot: WalletSnapshot) : WalletLoadResult
    data object SignInRequired : WalletLoadResult
    data object AccessDenied : WalletLoadResult
    data class Failed(val message: String) : WalletLoadResult
}
