/*
 * Outcome of loading a mobile record's detail: the detail, sign-in required, access denied, or
 * failure.
 */
package com.valmevia.dgost.android

internal sealed interface MobileDetailResult {
    data class Ready(val detail: MobileRecordDetail) : MobileDetailResult
    data object SignInRequired : MobileDetailResult
    data object AccessDenied : MobileDetailResult
    data class Failed(val message: String) : MobileDetailResult
}
