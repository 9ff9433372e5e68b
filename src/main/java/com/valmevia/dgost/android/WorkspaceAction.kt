/*
 * Pairs a label and app path with a destination and optional required module.
 */
package com.valmevia.dgost.android

data class WorkspaceAction(
    val label: String,
    val path: String,
    val destination: WorkspaceDestination,
    val requiredModule: String? = null
)
