/*
 * Carries the starting data for a check-in; only reservationId and documentScanModel may be null.
 */
package com.valmevia.dgost.android

data class CheckInSetup(
    val properties: List<CheckInProperty>,
    val reservationId: String?,
    val recentGuests: List<CheckedInGuest>,
    val documentScanAvailable: Boolean,
    val documentScanModel: String?,
    val vilaElasanSyncAvailable: Boolean,
    val vilaElasanSyncDefault: Boolean
)
