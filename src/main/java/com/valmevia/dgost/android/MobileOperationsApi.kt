package com.valmevia.dgost.android

import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.startsWith
import kotlin.text.takeLast

// Masks all but the last four characters; values of four characters or fewer are fully masked.
internal fun maskDocument(value: String?): String? =
    value?.let { if (it.length > 4) "••••" + it.takeLast(4) else "••••" }

/**
 * Same trimming and "null" rules as text; throws IllegalArgumentException instead of returning
 * null.
 */
internal fun JSONObject.requiredText(name: String): String =
    text(name) ?: throw IllegalArgumentException("Stay returned no $name.")

// Trimmed string value, or null when missing, blank or the literal "null".
internal fun JSONObject.text(name: String): String? {
    // optString returns an empty string for a missing key, which the blank check then turns into
    // null.
    val value = optString(name).trim()
    return if (value.isEmpty() || value == "null") null else value
}

// Accepts only relative paths or URLs the portal trusts.
internal fun JSONObject.safePath(name: String): String? =
    text(name)?.takeIf { it.startsWith('/') || PortalNavigation.isTrusted(it) }

/**
 * Skips null and non-object entries, so the result can be shorter than the array; a null array
 * yields an empty list.
 */
private fun <T> JSONArray?.mapObjects(transform: (JSONObject) -> T): List<T> = buildList {
    if (this@mapObjects != null) {
        for (index in 0 until this@mapObjects.length()) {
            val item = this@mapObjects.optJSONObject(index)
            if (item != null) {
                add(transform(item))
            }
        }
    }
}
