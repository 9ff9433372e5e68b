/*
 * Defines the fixed set of workspace destinations, each pairing a full label and a shorter
 * navigation label with a landing path, an icon and the route prefixes it owns. matches checks a
 * URL against each of a destination's prefixes through PortalNavigation.pathMatches, so one
 * destination can cover several route families. Only CheckIn sets requiredModule.
 */
package com.valmevia.dgost.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.ui.graphics.vector.ImageVector

enum class WorkspaceDestination(
    val label: String,
    val navigationLabel: String,
    val path: String,
    val icon: ImageVector,
    val routePrefixes: List<String>,
    val requiredModule: String? = null,
) {
    /**
     * The landing path carries a view query, while its prefixes do not; price list routes also
     * count as Calendar.
     */
    Calendar("Calendar", "Calendar", "/calendar?view=google", Icons.Outlined.CalendarMonth, listOf("/calendar", "/pricelist")),
    Reservations("Reservations", "Bookings", "/reservations", Icons.Outlined.EventAvailable, listOf("/reservations")),
    Service("Housekeeping & service", "Tasks", "/service-operations", Icons.Outlined.CleaningServices, listOf("/service-operations")),
    CheckIn("Check-ins", "Check-in", "/guests/submissions", Icons.Outlined.PersonAddAlt, listOf("/guests"), "guest_reporting_si"),
    Invoices("Invoices", "Invoices", "/finance", Icons.Outlined.Payments, listOf("/finance")),
    /**
     * CRM routes fall under Messages as well as the mailbox.
     */
    Messages("Messages", "Inbox", "/mailbox", Icons.Outlined.MailOutline, listOf("/mailbox", "/crm")),
    Wallet("Wallet", "Wallet", "/wallet", Icons.Outlined.AccountBalanceWallet, listOf("/wallet"));

    /**
     * Stops at the first prefix that PortalNavigation.pathMatches accepts; an empty prefix list
     * would always give false.
     */
    fun matches(url: String): Boolean = routePrefixes.any { prefix ->
        PortalNavigation.pathMatches(url, prefix)
    }
}
