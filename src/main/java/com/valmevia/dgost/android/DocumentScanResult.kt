package com.valmevia.dgost.android

/**
 * Success carries the prefill for review; SignInRequired and AccessDenied are separate outcomes
 * from Failed.
 */
sealed interface DocumentScanResult {
    data class Success(val prefill: DocumentScanPrefill) : DocumentScanResult
    data object SignInRequired : DocumentScanResult
    data object AccessDenied : DocumentScanResult
    /**
     * Only Failed carries a message; the other outcomes carry no text.
     */
    data class Failed(val message: String) : DocumentScanResult
}
