/*
 * Decides whether a remote release is newer than the running build, and whether a download URL
 * lies in one of the two accepted HTTPS release folders.
 */
package com.valmevia.dgost.android

import java.net.URI

internal object AppUpdatePolicy {
    fun isNewer(currentVersionName: String, currentVersionCode: Int, remoteVersionName: String, remoteVersionCode: Int): Boolean {
        // A positive version code that differs from the current one decides alone. Otherwise the
        // dotted names are compared part by part, with missing parts counting as 0, so v1.2 and
        // 1.2.0 are equal.
        if (remoteVersionCode > 0 && remoteVersionCode != currentVersionCode) return remoteVersionCode > currentVersionCode

        val current = currentVersionName.versionParts()
        val remote = remoteVersionName.versionParts()
        for (index in 0 until maxOf(current.size, remote.size)) {
            val remotePart = remote.getOrElse(index) { 0 }
            val currentPart = current.getOrElse(index) { 0 }
            if (remotePart != currentPart) return remotePart > currentPart
        }
        return false
    }

    fun isTrustedDownload(url: String): Boolean = runCatching {
        val uri = URI(url)
        when {
            // A malformed URL throws inside runCatching and yields false, and so does a null
            // scheme or host.
            !uri.scheme.equals("https", true) -> false
            uri.host.equals("primary.example", true) -> uri.path.orEmpty().startsWith("/android/")
            uri.host.equals("mirror.example", true) -> uri.path.orEmpty().startsWith("/app/")
            else -> false
        }
    }.getOrDefault(false)

    private fun String.versionParts(): List<Int> = removePrefix("v").split('.').mapNotNull { it.toIntOrNull() }
}
