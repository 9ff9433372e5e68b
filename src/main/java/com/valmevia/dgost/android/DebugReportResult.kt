/*
 * Outcomes of a report submission: sent with an optional server id and flag, sign-in needed,
 * access denied, endpoint missing, or failed with a message.
 */
package com.valmevia.dgost.android

sealed interface DebugReportResult {
    data class Sent(
        val reportId: String?,
        val copiedToTelegram: Boolean,
    ) : DebugReportResult

    data object SignInRequired : DebugReportResult
    data object AccessDenied : DebugReportResult
    data object EndpointUnavailable : DebugReportResult
    data class Failed(val message: String) : DebugReportResult
}
