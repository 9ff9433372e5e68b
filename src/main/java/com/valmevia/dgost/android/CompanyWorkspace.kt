/*
 * A named company entry, with a flag marking the selected one.
 */
package com.valmevia.dgost.android

data class CompanyWorkspace(
    val id: String,
    val name: String,
    val selected: Boolean,
)
