package com.valmevia.dgost.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Entries that are not JSON objects are skipped silently; a null array yields an empty list.
 */
private fun <T> JSONArray?.objects(build: (JSONObject) -> T): List<T> = buildList {
    if (this@objects == null) return@buildList
    repeat(length()) { index -> optJSONObject(index)?.let { add(build(it)) } }
}

/**
 * Blank entries are dropped, so an empty result can mean only blank strings were sent.
 */
private fun JSONArray?.strings(): List<String> = buildList {
    if (this@strings == null) return@buildList
    repeat(length()) { index -> optString(index).takeIf(String::isNotBlank)?.let(::add) }
}

/**
 * Throws when the field is absent, blank or the literal "null", per text().
 */
private fun JSONObject.required(name: String): String = text(name) ?: throw IllegalArgumentException("Stay returned no $name")

// Empty values and the literal "null" are treated as missing.
private fun JSONObject.text(name: String): String? = optString(name).trim().takeIf(String::isNotEmpty)?.takeUnless { it == "null" }

/**
 * Null or missing gives null; optInt turns a non-numeric value into 0.
 */
private fun JSONObject.optionalInt(name: String): Int? = if (has(name) && !isNull(name)) optInt(name) else null
