/*
 * One staff task as built from the board JSON, with nulls for absent optional values, the status
 * transitions the server allows and its comments in server order.
 */
package com.valmevia.dgost.android

data class ServiceTaskItem(
    val id: String,
    val area: String,
    val title: String,
    val instructions: String?,
    val status: String,
    val unit: String?,
    val assignee: String?,
    val dueAt: String?,
    val overdue: Boolean,
    val guestOrder: Boolean,
    val normMinutes: Int?,
    val normAmount: String?,
    val normCurrency: String?,
    val allowedTransitions: List<String>,
    val comments: List<ServiceComment>,
)
