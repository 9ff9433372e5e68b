/*
 * Report row whose normAmount stays a String, paired with a separate currency field.
 */
package com.valmevia.dgost.android

data class ServiceWorkSummary(
    val client: String,
    val property: String,
    val worker: String,
    val area: String,
    val taskCount: Int,
    val normMinutes: Int,
    val normAmount: String,
    val currency: String
)
