/*
 * Describes a failed portal page load and formats it as a one-line diagnostic, with each part cut
 * to a fixed maximum length.
 */
package com.valmevia.dgost.android

import android.net.Uri

internal data class PortalLoadError(
    val url: String,
    val code: Int,
    val description: String,
    val requestId: String? = null,
) {
    val diagnostic: String
        get() = buildString {
            append("portal_error=").append(code)
            append(" description=").append(description.take(180))
            if (requestId != null) {
                append(" request_id=").append(requestId.take(120))
            }
            // Only the scheme, host and path are kept, so query strings and fragments never reach
            // the diagnostic; a null path becomes empty.
            append(" location=").append(Uri.parse(url).let { "${it.scheme}://${it.host}${it.path.orEmpty()}" }.take(300))
        }
}
