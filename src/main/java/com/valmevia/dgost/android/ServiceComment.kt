/*
 * One comment on a service task, holding its author, text and optional creation time.
 */
package com.valmevia.dgost.android

data class ServiceComment(
    val id: String,
    val author: String,
    val body: String,
    val createdAt: String?,
)
