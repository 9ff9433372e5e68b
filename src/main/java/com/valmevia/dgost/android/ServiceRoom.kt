/*
 * One room's readiness state, with tonight's occupancy and today's arrival and departure flags.
 */
package com.valmevia.dgost.android

data class ServiceRoom(
    val id: String,
    val code: String,
    val name: String,
    val readiness: String,
    val occupiedTonight: Boolean,
    val arrivalToday: Boolean,
    val departureToday: Boolean,
)
