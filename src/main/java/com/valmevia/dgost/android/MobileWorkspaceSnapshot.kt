/*
 * A workspace listing made of a heading, an optional summary and its items.
 */
package com.valmevia.dgost.android

internal data class MobileWorkspaceSnapshot(
    val heading: String,
    val summary: String?,
    val items: List<MobileWorkspaceItem>,
)
