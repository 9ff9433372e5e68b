/*
 * Holds one release manifest entry, including its download URL and expected SHA-256.
 */
package com.valmevia.dgost.android

internal data class AppUpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val downloadUrl: String,
    val releasePageUrl: String,
    val sha256: String
)
