/*
 * Lists the operating countries; fromStoredCode maps a saved code back, case-insensitively, and
 * falls back to Slovenia for null, unknown or unavailable codes.
 */
package com.valmevia.dgost.android

enum class OperatingCountry(
    val code: String,
    val label: String,
    val available: Boolean
) {
    Slovenia(code = "SI", label = "Slovenia", available = true);

    companion object {
        fun fromStoredCode(value: String?): OperatingCountry =
            entries.firstOrNull { it.code.equals(value, ignoreCase = true) && it.available } ?: Slovenia
    }
}
