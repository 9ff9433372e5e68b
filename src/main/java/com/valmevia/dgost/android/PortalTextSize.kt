/*
 * Maps a stored zoom percentage to the nearest text size.
 */
package com.valmevia.dgost.android

import kotlin.math.abs

enum class PortalTextSize(val label: String, val zoomPercent: Int) {
    Standard("Standard", 100),
    Comfortable("Comfortable", 115),
    Large("Large", 130);

    companion object {
        /**
         * For example, 122 picks Comfortable (7 away versus 8); ties go to the earlier entry.
         */
        fun fromStoredZoom(value: Int): PortalTextSize = entries.minByOrNull {
            abs(it.zoomPercent - value)
        } ?: Comfortable
    }
}
