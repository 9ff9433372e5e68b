/*
 * A property a check-in can be recorded for, with its id and name.
 */
package com.valmevia.dgost.android

data class CheckInProperty(
    val id: String,
    val name: String,
)
