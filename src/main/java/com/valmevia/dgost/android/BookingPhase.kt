package com.valmevia.dgost.android

/**
 * Unknown covers bookings whose phase cannot be worked out.
 */
internal enum class BookingPhase { Present, Upcoming, Gone, Unknown }
