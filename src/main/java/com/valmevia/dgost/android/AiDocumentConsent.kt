/*
 * Stores one boolean flag in private shared preferences; it reads false until acknowledge runs,
 * and nothing here resets it.
 */
package com.valmevia.dgost.android

import android.content.Context
import android.content.SharedPreferences

/** Records local acknowledgement of the duty to obtain the referenced person's consent. */
internal object AiDocumentConsent {
    private const val PREFERENCES = "dgost_privacy"
    private const val ACKNOWLEDGED = "ai_document_consent_duty_acknowledged"

    fun isAcknowledged(context: Context): Boolean = preferences(context).getBoolean(ACKNOWLEDGED, false)

    fun acknowledge(context: Context) {
        // apply updates memory at once and writes to disk in the background, so a following
        // isAcknowledged already returns true.
        preferences(context).edit().putBoolean(ACKNOWLEDGED, true).apply()
    }

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
