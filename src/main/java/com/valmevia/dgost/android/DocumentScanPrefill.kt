package com.valmevia.dgost.android

/**
 * One draft per identity read from the photo; averageConfidence is only set for a single identity.
 */
data class DocumentScanPrefill(
    val guestDrafts: List<CheckInGuestDraft>,
    val averageConfidence: Double?,
    val warnings: List<String>,
    val model: String?,
)
