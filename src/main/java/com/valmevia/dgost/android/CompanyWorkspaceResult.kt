/*
 * Three outcomes: sign-in required, a ready snapshot, or failure carrying a message.
 */
package com.valmevia.dgost.android

sealed interface CompanyWorkspaceResult {
    data object SignInRequired : CompanyWorkspaceResult
    data class Ready(val snapshot: CompanyWorkspaceSnapshot) : CompanyWorkspaceResult
    data class Failed(val message: String) : CompanyWorkspaceResult
}
