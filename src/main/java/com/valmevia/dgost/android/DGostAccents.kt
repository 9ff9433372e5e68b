/*
 * Fixed, fully opaque (alpha 0xFF) accent colours, one per workspace destination, looked up
 * through forDestination.
 */
package com.valmevia.dgost.android

import androidx.compose.ui.graphics.Color

object DGostAccents {
    val calendar = Color(0xFF0E6E6B)
    val reservations = Color(0xFF1D5FA8)
    val service = Color(0xFF28725B)
    val checkIn = Color(0xFF4A7A2A)
    val invoices = Color(0xFF97572F)
    val messages = Color(0xFF5E6B75)
    val wallet = Color(0xFF6A4E91)

    /**
     * As an expression body this when must be exhaustive, so adding a destination without a colour
     * fails to compile.
     */
    fun forDestination(destination: WorkspaceDestination): Color = when (destination) {
        WorkspaceDestination.Calendar -> calendar
        WorkspaceDestination.Reservations -> reservations
        WorkspaceDestination.Service -> service
        WorkspaceDestination.CheckIn -> checkIn
        WorkspaceDestination.Invoices -> invoices
        WorkspaceDestination.Messages -> messages
        WorkspaceDestination.Wallet -> wallet
    }
}
