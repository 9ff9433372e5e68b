/*
 * Carries a screenshot's encoded bytes with the file name and MIME type used when saving it.
 */
package com.valmevia.dgost.android

/**
 * Generated equals and hashCode compare the bytes array by reference, not by its contents.
 */
data class DebugScreenshot(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
