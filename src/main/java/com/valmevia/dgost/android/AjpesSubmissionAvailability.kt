/*
 * Four mutually exclusive states describing whether an AJPES submission is available.
 */
package com.valmevia.dgost.android

internal enum class AjpesSubmissionAvailability {
    Available,
    AlreadySent,
    ArrivalTooOld,
    NotReady
}
