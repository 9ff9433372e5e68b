/*
 * Pairs a booking's arrival date with its departure date.
 */
package com.valmevia.dgost.android

import java.time.LocalDate

internal data class BookingDates(val arrival: LocalDate, val departure: LocalDate)
