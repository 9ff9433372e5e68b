/*
 * Holds an in-progress check-in (a property, stay dates, up to ten guests, the selected guest, an
 * idempotency key and a sync flag) and converts it to and from JSON. toJson always writes version
 * 2. fromJson accepts version 1 or 2, truncates and normalizes each field, and throws if the
 * version, guest count or key is invalid.
 */
package com.valmevia.dgost.android

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class StoredCheckInDraft(
    val propertyId: String,
    val arrivalDate: String,
    val departureDate: String,
    val guests: List<CheckInGuestDraft>,
    val activeGuestIndex: Int,
    val idempotencyKey: String,
    val syncToVilaElasan: Boolean = false,
) {
    /**
     * True when at least one guest has any non-blank text field. documentType and
     * sexNeedsConfirmation are not checked, so a guest holding only those values counts as empty.
     */
    val hasGuestData: Boolean
        get() = guests.any {
            it.givenName.isNotBlank() ||
                it.familyName.isNotBlank() ||
                it.birthDate.isNotBlank() ||
                it.sex.isNotBlank() ||
                it.documentNumber.isNotBlank() ||
                it.citizenshipCode.isNotBlank()
        }

    /**
     * Keys written here must match the keys fromJson reads.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject =
        JSONObject()
            .put("version", 2)
            .put("property_id", propertyId)
            .put("arrival_date", arrivalDate)
            .put("departure_date", departureDate)
            .put("active_guest_index", activeGuestIndex)
            .put("idempotency_key", idempotencyKey)
            .put("sync_to_vila_elasan", syncToVilaElasan)
            .put("guests", JSONArray().also { array ->
                guests.forEach { guest ->
                    array.put(
                        JSONObject()
                            .put("given_name", guest.givenName)
                            .put("family_name", guest.familyName)
                            .put("birth_date", guest.birthDate)
                            .put("sex", guest.sex)
                            .put("sex_needs_confirmation", guest.sexNeedsConfirmation)
                            .put("document_type", guest.documentType)
                            .put("document_number", guest.documentNumber)
                            .put("citizenship_code", guest.citizenshipCode),
                    )
                }
            })

    companion object {
        @Throws(JSONException::class)
        fun fromJson(root: JSONObject): StoredCheckInDraft {
            val version = root.getInt("version")
            // A missing version makes getInt throw JSONException. A version other than 1 or 2
            // makes require throw IllegalArgumentException.
            require(version in 1..2)
            val guestsJson = root.getJSONArray("guests")
            val guests = (0 until guestsJson.length()).map { index ->
                val item = guestsJson.getJSONObject(index)
                CheckInGuestDraft(
                    givenName = item.optString("given_name").take(141),
                    familyName = item.optString("family_name").take(141),
                    birthDate = item.optString("birth_date").take(10),
                    sex = item.optString("sex").takeIf { it == "M" || it == "F" }.orEmpty(),
                    documentType = item.optString("document_type")
                        .takeIf { it == "passport" || it == "id_card" }
                        ?: "passport",
                    documentNumber = item
                        .optString("document_number")
                        .take(64),
                    citizenshipCode = item
                        .optString("citizenship_code")
                        .uppercase()
                        .take(3),
                    sexNeedsConfirmation = item.optBoolean("sex_needs_confirmation", false),
                )
            }
            // An empty guest array or more than ten guests rejects the draft.
            require(guests.isNotEmpty() && guests.size <= 10)
            // The active index is clamped into the guest list: a stored 7 with 3 guests gives 2,
            // and a negative value gives 0. The key must be present for getString and still
            // non-blank after truncation to 120 characters.
            return StoredCheckInDraft(
                propertyId = root.optString("property_id").take(64),
                arrivalDate = root.optString("arrival_date").take(10),
                departureDate = root.optString("departure_date").take(10),
                guests = guests,
                activeGuestIndex = root.optInt("active_guest_index").coerceIn(0, guests.lastIndex),
                idempotencyKey = root.getString("idempotency_key").take(120),
                syncToVilaElasan = root.optBoolean("sync_to_vila_elasan", false),
            ).also { require(it.idempotencyKey.isNotBlank()) }
        }
    }
}
