/*
 * One entry in a workspace list: its display text, optional status and web path, plus optional
 * stay dates and money amounts kept as strings.
 */
package com.valmevia.dgost.android

import java.time.LocalDate

internal data class MobileWorkspaceItem(
    val id: String,
    val title: String,
    val subtitle: String?,
    val detail: String?,
    val status: String?,
    val webPath: String?,
    val arrivalDate: LocalDate? = null,
    val departureDate: LocalDate? = null,
    val totalAmount: String? = null,
    val paidAmount: String? = null,
    val balanceDue: String? = null,
    val currency: String? = null,
)
