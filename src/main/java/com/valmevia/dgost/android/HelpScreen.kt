/*
 * Builds a scrollable help page that explains each workspace module the user can open, plus fixed
 * notes on sign-in, updates, invoicing, roles, scanning and where to find more. HelpScreen filters
 * the WorkspaceDestination entries against enabledModules and hands each survivor to
 * HelpModuleCard. HelpModuleCard takes its accent colour from DGostAccents, its summary from
 * moduleHelp and its list of actions from WorkspaceActions. It explains each action by passing the
 * action's path string to actionHelp. The screen holds no state of its own; leaving it goes only
 * through the onBack callback, which the header's back button calls.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Support
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Lays the page out top to bottom: a header with a back button, an intro card, one card per
 * visible module in enum order, then six fixed info cards. enabledModules is read once per
 * composition to decide which module cards appear; the fixed cards ignore it.
 */
@Composable
internal fun HelpScreen(
    windowSize: AppWindowSize,
    enabledModules: Set<String>?,
    onBack: () -> Unit,
) {
    // A null set shows every module; otherwise modules whose required module is not enabled are hidden.
    val visibleModules = WorkspaceDestination.entries.filter { module ->
        val required = module.requiredModule
        // Tracing the test: with enabledModules empty, a module whose requiredModule is non-null
        // fails all three checks and is dropped. A module whose requiredModule is null passes the
        // second check, so it shows even when nothing is enabled.
        enabledModules == null || required == null || required in enabledModules
    }

    // Help is drawn over every other screen, so it has an opaque background and its own way back.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = if (windowSize.isTablet) {
            // Tablets get wider side margins (32 dp against 18 dp) so the cards don't stretch edge
            // to edge on a large screen.
            PaddingValues(horizontal = 32.dp, vertical = 20.dp)
        } else {
            PaddingValues(horizontal = 18.dp, vertical = 16.dp)
        },
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The fixed items carry no key, so LazyColumn tracks them by position. That is enough
        // because their order never changes between compositions.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Text("Help", style = MaterialTheme.typography.headlineSmall)
            }
        }
        // This intro card always comes before the module cards, so it stays first however many
        // modules are filtered out.
        item {
            HelpInfoCard(
                icon = Icons.AutoMirrored.Filled.HelpOutline,
                title = "How to use this app",
                description = "dGost is a phone companion for Stay. It covers the daily routines; anything not listed here (rate plans, reports, configuration) lives in the Portal view — \"More in Portal\" on Reservations opens the same pages in the browser.",
            )
        }
        for (module in visibleModules) {
            // Keys come from the enum constant name, which is unique per entry. LazyColumn rejects
            // duplicate keys, and stable keys let it keep each card's state when the visible set
            // changes.
            item(key = module.name) {
                HelpModuleCard(module)
            }
        }
        // The cards from here to the end follow the module cards in a fixed order and show
        // whatever enabledModules holds.
        item {
            HelpInfoCard(
                icon = Icons.Filled.WifiTethering,
                title = "Tenant connection",
                description = "Sign in explicitly as owner with a Stay operator link or enter the exserver URL and tenant PIN. dGost selects that tenant, requests a fresh Doorman access JWT and stores the resulting session in encrypted Android storage.",
            )
        }
        item {
            HelpInfoCard(
                icon = Icons.Filled.PhoneAndroid,
                title = "APK updates",
                description = "dGost checks only the fixed GitHub latest release. It verifies the stable APK asset, GitHub's SHA-256 digest and Android's signing certificate before opening the system installer.",
            )
        }
        item {
            HelpInfoCard(
                icon = Icons.Filled.Receipt,
                title = "Invoices and notifications",
                description = "Invoices can be created and documents prepared quickly. FURS fiscalisation deliberately runs only on Stay, where the legal-entity certificates live; offline output is delivered to encrypted dGost storage and password-protected tenant mailboxes as PDF.",
            )
        }
        item {
            HelpInfoCard(
                icon = Icons.Filled.Lock,
                title = "Roles and access",
                description = "What you see depends on your role in Stay. Owners manage the wallet; staff see only their assigned service work without guest identity data.",
            )
        }
        item {
            HelpInfoCard(
                icon = Icons.Filled.QrCodeScanner,
                title = "Camera scanning",
                description = "The camera reads ID/passport MRZ lines during check-in and guest breakfast QR codes in Service.",
            )
        }
        item {
            HelpInfoCard(
                icon = Icons.Filled.Support,
                title = "If something is missing",
                description = "This screen lists exactly the routines available in dGost. Detailed settings and analytics are still grouped in the web view via the \"More in Portal\" entry (Reservations); beyond that, use Stay directly in the browser or contact your Harbourline provider.",
            )
        }
    }
}

/**
 * Renders one module as a card: an accent-tinted icon badge with the module label, the moduleHelp
 * summary, then a bulleted list of that module's actions, each with its label and a one-line
 * explanation.
 */
@Composable
private fun HelpModuleCard(module: WorkspaceDestination) {
    // The same accent colours the badge background, the icon and every bullet, which ties the card
    // visually to its module.
    val accent = DGostAccents.forDestination(module)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(20.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = accent.copy(alpha = 0.14f),
                ) {
                    // contentDescription is null because the label Text beside the icon already
                    // names the module for accessibility services.
                    Icon(
                        module.icon,
                        contentDescription = null,
                        modifier = Modifier.padding(9.dp).size(24.dp),
                        tint = accent,
                    )
                }
                Text(module.label, style = MaterialTheme.typography.titleLarge)
            }
            Text(
                moduleHelp(module),
                modifier = Modifier.padding(top = 10.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
            Column(
                modifier = Modifier.padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Actions are listed in whatever order WorkspaceActions returns them. If it
                // returns an empty list, the card ends after the summary and the empty column only
                // adds its top padding.
                WorkspaceActions.forDestination(module).forEach { action ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("•", color = accent, style = MaterialTheme.typography.bodyMedium)
                        Column {
                            Text(
                                action.label,
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // The explanation is looked up by path, not label, so two actions with
                            // different labels but the same path get the same text.
                            Text(
                                actionHelp(action.path),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shares HelpModuleCard's layout but takes free text and an icon, uses the theme's primary colours
 * instead of a module accent, a smaller titleMedium heading and muted description text, and has no
 * action list.
 */
@Composable
private fun HelpInfoCard(
    icon: ImageVector,
    title: String,
    description: String,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(20.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // primaryContainer behind a primary-tinted icon gives every info card the same
                // neutral badge, setting them apart from the accent-coloured module badges.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    Icon(
                        icon,
                        contentDescription = null,
                        modifier = Modifier.padding(9.dp).size(24.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                Text(title, style = MaterialTheme.typography.titleMedium)
            }
            Text(
                description,
                modifier = Modifier.padding(top = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * The when has no else branch, so it must cover every WorkspaceDestination entry. Adding an enum
 * entry without a matching text here stops the build instead of showing a blank summary.
 */
private fun moduleHelp(module: WorkspaceDestination): String = when (module) {
    WorkspaceDestination.Calendar ->
        "Your stays and availability as a phone-friendly timeline, straight from the Stay planner."

    WorkspaceDestination.Reservations ->
        "Every booking, arrival and departure in Stay. The native list shows what needs attention; the Portal view adds full search and editing."

    WorkspaceDestination.Service ->
        "Assigned housekeeping, kitchen and room-service work from Stay. Staff can update progress, see the frozen time/money norm and their completed-work totals across clients, comment and change room readiness without receiving guest identity data. Kitchen and reception users can also scan a guest breakfast QR and record how many people attended against the included or ordered quantity."

    WorkspaceDestination.CheckIn ->
        "Review forms guests submitted themselves, or use Enter check-in to scan an ID/passport, verify and edit its MRZ fields, then add the guest directly to Stay's guest book for the normal AJPES workflow."

    WorkspaceDestination.Invoices ->
        "Create, review and issue documents. FURS fiscalization always runs on Stay with your legal-entity certificates — never on the phone."

    WorkspaceDestination.Messages ->
        "The property inbox and guest CRM: continue conversations and look up guest history and contacts."

    WorkspaceDestination.Wallet ->
        "Your tenant's live Stay balance, recent activity and withdrawals to the saved IBAN. Stay calculates the fee and reserves the requested amount; dGost stores no banking data. Owner access is required."
}

/**
 * Matches the whole path string exactly, query included. For example, "/calendar?view=grid"
 * without "&rates=1" falls through to the generic else text. Because matching is by equality and
 * not by prefix, "/guests" does not capture "/guests/check-in" or "/guests/monthly", and the order
 * of branches has no effect on the result.
 */
private fun actionHelp(path: String): String = when (path) {
    "/calendar?view=grid&rates=1" -> "The occupancy grid with prices for each room and night."
    "/calendar?view=google" -> "The day-by-day calendar of stays, like the reception planner."
    "/reservations" -> "All bookings — arrivals, departures and full reservation details."
    "/crm" -> "Guest relationship records — notes, history and contacts."
    "/guests/submissions" -> "Forms guests filled in themselves; review and accept them here."
    "/guests/check-in" -> "Native arrival routine: scan the MRZ, review the stay and identity fields, then create the Stay guest-book entry."
    "/guests" -> "The guest book — everyone who is staying or has stayed."
    "/guests/monthly" -> "The monthly AJPES tourist report for the authorities."
    "/wallet" -> "Your live balance, wallet activity and bank withdrawals."
    "/mailbox" -> "The property inbox — guest emails and messages."
    "/finance/fiscal-operations" -> "FURS fiscal operations — issued receipts and their status."
    "/finance/create" -> "Start a new invoice, usually from a reservation."
    "/finance" -> "All invoices and documents with payment and FURS status."
    "/service-operations" -> "Assigned room, kitchen and service work with norms, completed-work reports, comments, readiness and breakfast QR scanning."
    else -> "Opens the matching Stay page."
}
