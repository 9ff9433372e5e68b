/*
 * Builds portal URLs from paths and checks URLs against the portal's https host. pathMatches tests
 * path prefixes by whole segments, and breakfastPassUrl turns a trusted one-segment guest-services
 * link into a breakfast-pass link. Any parse failure yields false or null.
 */
package com.valmevia.dgost.android

import java.net.URI

object PortalNavigation {
    const val baseUrl = "https://portal.example"

    fun urlFor(path: String): String =
        "$baseUrl/${path.trimStart('/')}"

    fun isTrusted(url: String): Boolean = try {
        val uri = URI(url)
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("portal.example", ignoreCase = true)
    } catch (_: Throwable) {
        false
    }

    fun pathMatches(url: String, path: String): Boolean = try {
        val actual = URI(url).path.trimEnd('/')
        val expected = "/${path.trim('/')}".trimEnd('/')
        // Matching is by whole segments: for path "stay/", "/stay/rooms" matches but "/stayover"
        // does not.
        actual == expected || actual.startsWith("$expected/")
    } catch (_: Throwable) {
        false
    }

    fun breakfastPassUrl(guestServicesUrl: String): String? = try {
        val uri = URI(guestServicesUrl)
        if (!isTrusted(guestServicesUrl)) null
        else {
            val token = uri.path.removePrefix("/guest-services/")
            // removePrefix leaves a non-matching path whole, so this equality rejects it;
            // "/guest-services/abc" gives ".../breakfast-pass/abc", and "/guest-services/abc/x"
            // gives null.
            if (uri.path != "/guest-services/$token" || token.isBlank() || '/' in token) null
            else "$baseUrl/breakfast-pass/$token"
        }
    } catch (_: Throwable) {
        null
    }
}
