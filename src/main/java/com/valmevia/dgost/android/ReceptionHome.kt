/*
 * Draws the reception home screen: a company header with shortcut buttons, a greeting banner, a
 * live calendar panel, one coloured tile per allowed workspace destination, and a list of quick
 * actions. ReceptionHome filters the destinations by enabledModules and then arranges the same
 * pieces either as a single scrolling column with tiles in pairs (phones) or as an adaptive grid
 * whose section items span every column (tablets). Every tap is passed up through a callback. The
 * only state kept here is the calendar panel's load state, which is fetched through StayMobileApi,
 * mapped to CalendarEventsState and reloaded whenever refreshKey changes. Calendar rows work out
 * their Today, Tomorrow or date label by parsing each item's subtitle as an arrival→departure
 * range.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.ContactPage
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.RequestQuote
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Entry point for the home screen; windowSize.isTablet picks the layout branch, and refreshKey is
 * forwarded only to the calendar panel, so bumping it reloads events without touching anything
 * else.
 */
@Composable
internal fun ReceptionHome(
    windowSize: AppWindowSize,
    companyWorkspace: CompanyWorkspaceSnapshot?,
    enabledModules: Set<String>?,
    refreshKey: Int,
    onOpenDestination: (WorkspaceDestination) -> Unit,
    onOpenPortalAction: (WorkspaceAction) -> Unit,
    onOpenMrzScan: () -> Unit,
    onOpenDashboard: () -> Unit,
    onShowCompanies: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHelp: () -> Unit,
    onDebugCapture: () -> Unit,
) {
    // Only render tiles for modules this installation actually has enabled.
    val destinations = WorkspaceDestination.entries.filter {
        // A null enabledModules means the module list is not known, so nothing is hidden;
        // destinations with no requiredModule are kept in every case.
        enabledModules == null ||
            it.requiredModule == null ||
            it.requiredModule in enabledModules
    }
    // The sign-in prompt is routed as an ordinary portal action with the "/login" path and the
    // Calendar destination, so the caller handles it like any other portal navigation.
    val openSignIn = {
        onOpenPortalAction(
            WorkspaceAction("Sign in", "/login", WorkspaceDestination.Calendar),
        )
    }

    // The home is drawn over the top bar, so it brings its own company, dashboard, debug,
    // help and settings entries.
    val header = @Composable {
        // Held in a composable lambda so the phone and tablet branches share one header definition
        // and stay in step.
        ReceptionHeader(
            companyWorkspace = companyWorkspace,
            onShowCompanies = onShowCompanies,
            onOpenDashboard = onOpenDashboard,
            onDebugCapture = onDebugCapture,
            onOpenHelp = onOpenHelp,
            onOpenSettings = onOpenSettings,
        )
    }

    // An opaque background keeps the portal and native screens underneath from showing through.
    if (!windowSize.isTablet) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Order on both layouts is header, hero, calendar panel, module tiles, then quick
            // actions.
            item { header() }
            item { ReceptionHero() }
            item {
                CalendarEventsPanel(
                    refreshKey = refreshKey,
                    onOpenCalendar = { onOpenDestination(WorkspaceDestination.Calendar) },
                    onSignIn = openSignIn,
                )
            }
            // Pairs the destinations for two tiles per row; with seven destinations this gives
            // four rows, the last holding one tile, and because that tile still has weight 1f it
            // stretches across the whole row.
            destinations.chunked(2).forEach { row ->
                item(key = row.joinToString { it.name }) {
                    // Each tile gets weight 1f inside the Row, which splits the width evenly
                    // between the tiles of a pair.
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        row.forEach { destination ->
                            ModuleTile(
                                destination = destination,
                                onOpen = onOpenDestination,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
            item { QuickActionsHeading() }
            item {
                QuickActionRows(
                    enabledModules = enabledModules,
                    onOpenAction = onOpenPortalAction,
                    onOpenMrzScan = onOpenMrzScan,
                )
            }
        }
    } else {
        // A wider minimum keeps tiles from getting too narrow when a wide navigation rail already
        // takes some of the width.
        val minTileWidth = if (windowSize.hasWideNavigation) 250.dp else 220.dp
        // Adaptive columns fit as many tiles as the minimum width allows; for example, 1000dp of
        // width leaves 952dp after the 24dp side padding, and with 250dp tiles and 16dp gaps that
        // is floor((952 + 16) / 266) = 3 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minTileWidth),
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Spanning maxLineSpan puts each section on a full row of its own, whatever the column
            // count; only the module tiles flow into the grid cells.
            item(span = { GridItemSpan(maxLineSpan) }) { header() }
            item(span = { GridItemSpan(maxLineSpan) }) { ReceptionHero() }
            item(span = { GridItemSpan(maxLineSpan) }) {
                CalendarEventsPanel(
                    refreshKey = refreshKey,
                    onOpenCalendar = { onOpenDestination(WorkspaceDestination.Calendar) },
                    onSignIn = openSignIn,
                )
            }
            // Tiles are keyed by destination name, so they keep their identity when the module
            // filter changes which destinations are shown.
            destinations.forEach { destination ->
                item(key = destination.name) {
                    ModuleTile(destination = destination, onOpen = onOpenDestination)
                }
            }
            item(span = { GridItemSpan(maxLineSpan) }) { QuickActionsHeading() }
            item(span = { GridItemSpan(maxLineSpan) }) {
                QuickActionRows(
                    enabledModules = enabledModules,
                    onOpenAction = onOpenPortalAction,
                    onOpenMrzScan = onOpenMrzScan,
                )
            }
        }
    }
}

/**
 * The company card plus a row of four shortcuts that stand in for the top bar hidden behind this
 * screen.
 */
@Composable
private fun ReceptionHeader(
    companyWorkspace: CompanyWorkspaceSnapshot?,
    onShowCompanies: () -> Unit,
    onOpenDashboard: () -> Unit,
    onDebugCapture: () -> Unit,
    onOpenHelp: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp,
        ) {
            // The whole card row is the click target for switching companies, not just the "Switch
            // company" text, and the padding is applied after clickable so it counts as part of
            // the tap area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onShowCompanies)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Business,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "COMPANY",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // Shows the placeholder when there is no snapshot yet or the snapshot has no
                    // current company; maxLines = 1 keeps a long name from making the card taller.
                    Text(
                        text = companyWorkspace?.current?.name ?: "Loading company…",
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                    )
                }
                Text(
                    text = "Switch company",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // Each of the four buttons gets weight 1f, so each takes a quarter of the width however
        // long its label is.
        Row(modifier = Modifier.fillMaxWidth()) {
            HeaderButton("Dashboard", Icons.Outlined.Dashboard, onOpenDashboard, Modifier.weight(1f))
            HeaderButton("Debug report", Icons.Outlined.BugReport, onDebugCapture, Modifier.weight(1f))
            HeaderButton("Help", Icons.AutoMirrored.Outlined.HelpOutline, onOpenHelp, Modifier.weight(1f))
            HeaderButton("Settings", Icons.Outlined.Settings, onOpenSettings, Modifier.weight(1f))
        }
    }
}

/**
 * Modifier order matters here: clip comes before clickable so the touch ripple follows the rounded
 * shape, and the padding comes after clickable so the padded area also responds to taps.
 */
@Composable
private fun HeaderButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Icon over label, so four entries fit side by side on a phone.
    Column(
        modifier = modifier
            .clip(MaterialTheme.shapes.medium)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(22.dp),
        )
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            maxLines = 1,
        )
    }
}

/**
 * Section label placed above the quick action list; the top padding adds extra space beyond the
 * list's item spacing.
 */
@Composable
private fun QuickActionsHeading() {
    Text(
        modifier = Modifier.padding(top = 10.dp),
        text = "QUICK ACTIONS",
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

@Composable
private fun ReceptionHero() {
    // The time is read from the device clock in its default time zone each time this recomposes;
    // nothing schedules a refresh, so the greeting can stay stale until something recomposes the
    // banner.
    val hour = LocalTime.now().hour
    // Hours 5 to 11 give morning and 12 to 17 give afternoon; everything else, including the early
    // hours 0 to 4 and 18 to 23, falls to evening, so 04:30 greets with "Good evening".
    val greeting = when (hour) {
        in 5..11 -> "Good morning"
        in 12..17 -> "Good afternoon"
        else -> "Good evening"
    }
    // The pattern gives the full weekday name, the day number without padding, and the full month
    // name, in the default locale; the text is uppercased for the label below.
    val date = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM"))

    // Clipping comes before the gradient background so the gradient takes the extra-large rounded
    // shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.extraLarge)
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF0E575C), Color(0xFF0B3F44)),
                ),
            )
            .padding(horizontal = 22.dp, vertical = 24.dp),
    ) {
        Column {
            Text(
                text = date.uppercase(),
                style = MaterialTheme.typography.labelMedium,
                color = Color.White.copy(alpha = 0.75f),
            )
            Text(
                modifier = Modifier.padding(top = 6.dp),
                text = greeting,
                style = MaterialTheme.typography.headlineMedium,
                color = Color.White,
            )
            Text(
                modifier = Modifier.padding(top = 8.dp),
                text = "Everything for today's reception — reservations, guests, invoices, conversations and wallet.",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.85f),
            )
        }
    }
}

/**
 * Solid accent-coloured card for one destination; tapping anywhere on it calls onOpen with that
 * destination.
 */
@Composable
private fun ModuleTile(
    destination: WorkspaceDestination,
    modifier: Modifier = Modifier,
    onOpen: (WorkspaceDestination) -> Unit,
) {
    // Colour comes from DGostAccents per destination, and all text and icons on the tile are white
    // against it.
    val accent = DGostAccents.forDestination(destination)
    // heightIn follows padding, so the 148dp minimum applies inside the 16dp padding and the tile
    // is at least 180dp tall; SpaceBetween then pushes the icon to the top and the text block to
    // the bottom.
    Column(
        modifier = modifier
            .clip(MaterialTheme.shapes.large)
            .background(accent)
            .clickable { onOpen(destination) }
            .padding(16.dp)
            .heightIn(min = 148.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Icon(
            imageVector = destination.icon,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(36.dp),
        )
        Column(modifier = Modifier.padding(top = 18.dp)) {
            Text(
                text = destination.label,
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
            )
            Text(
                modifier = Modifier.padding(top = 2.dp),
                text = moduleBlurb(destination),
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.85f),
            )
        }
    }
}

/**
 * The when has no else branch, so each new WorkspaceDestination entry must get a blurb here before
 * the code will compile.
 */
private fun moduleBlurb(destination: WorkspaceDestination): String = when (destination) {
    WorkspaceDestination.Calendar -> "Stays & availability"
    WorkspaceDestination.Reservations -> "Bookings & arrivals"
    WorkspaceDestination.Service -> "Rooms, kitchen & service"
    WorkspaceDestination.CheckIn -> "Guest forms & AJPES"
    WorkspaceDestination.Invoices -> "Documents & FURS"
    WorkspaceDestination.Messages -> "Inbox & guest CRM"
    WorkspaceDestination.Wallet -> "Balance & withdrawals"
}

/**
 * Lists the quick actions in a fixed order: MRZ check-in, invoice, guest forms, reservations. Only
 * the first and third depend on enabledModules, and with a null set all four are shown.
 */
@Composable
private fun QuickActionRows(
    enabledModules: Set<String>?,
    onOpenAction: (WorkspaceAction) -> Unit,
    onOpenMrzScan: () -> Unit,
) {
    // MRZ check-in and guest form review are only offered when guest reporting is enabled.
    val showMrz = enabledModules == null || "guest_reporting_si" in enabledModules
    // Uses the same module check as showMrz, so the MRZ button and the guest form review always
    // appear or disappear together.
    val showSubmissions = enabledModules == null || "guest_reporting_si" in enabledModules
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (showMrz) {
            // The only quick action that runs the local onOpenMrzScan callback instead of a portal
            // action, and the only one with a badge and tertiary colours.
            QuickActionButton(
                title = "Check in with MRZ",
                description = "Scan, review and add the guest directly to Stay",
                icon = Icons.Outlined.DocumentScanner,
                badge = "NEW",
                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                contentColor = MaterialTheme.colorScheme.tertiary,
                onClick = onOpenMrzScan,
            )
        }
        QuickAction(
            title = "Create invoice",
            subtitle = "Start from a reservation",
            icon = Icons.Outlined.RequestQuote,
            action = WorkspaceActions.newInvoice,
            onOpen = onOpenAction,
        )
        if (showSubmissions) {
            QuickAction(
                title = "Review guest forms",
                subtitle = "Accept submitted check-ins",
                icon = Icons.Outlined.ContactPage,
                action = WorkspaceActions.submissions,
                onOpen = onOpenAction,
            )
        }
        QuickAction(
            title = "Open reservations",
            subtitle = "Find an arrival or departure",
            icon = Icons.Outlined.EventAvailable,
            action = WorkspaceActions.reservations,
            onOpen = onOpenAction,
        )
    }
}

/**
 * Horizontal strip of tonal buttons for one destination's actions, which come from
 * WorkspaceActions.forDestination filtered by enabledModules; tapping a button passes its action
 * to onOpen.
 */
@Composable
fun ModuleActionBar(
    destination: WorkspaceDestination,
    enabledModules: Set<String>?,
    onOpen: (WorkspaceAction) -> Unit,
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        WorkspaceActions.forDestination(destination, enabledModules).forEach { action ->
            item(key = action.path) {
                FilledTonalButton(onClick = { onOpen(action) }) { Text(action.label) }
            }
        }
    }
}

/**
 * Binds a WorkspaceAction into the click lambda so QuickActionButton only has to deal with a plain
 * callback; it uses the default primary colours and no badge.
 */
@Composable
private fun QuickAction(
    title: String,
    subtitle: String,
    icon: ImageVector,
    action: WorkspaceAction,
    onOpen: (WorkspaceAction) -> Unit,
) {
    QuickActionButton(
        title = title,
        description = subtitle,
        icon = icon,
        onClick = { onOpen(action) },
    )
}

/**
 * Shared row layout for all quick actions: icon chip, title with optional badge, description, and
 * a trailing arrow. The colour defaults read from the theme when the button is composed, so
 * callers only pass colours to override them.
 */
@Composable
private fun QuickActionButton(
    title: String,
    description: String,
    icon: ImageVector,
    onClick: () -> Unit,
    badge: String? = null,
    containerColor: Color = MaterialTheme.colorScheme.primaryContainer,
    contentColor: Color = MaterialTheme.colorScheme.primary,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        // heightIn comes before the padding, so the 72dp minimum covers the padded row and gives
        // every action the same minimum tap height even with a short description.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The icon chip is filled with containerColor and the icon tinted with contentColor;
            // the badge reuses the same pair so both match.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = containerColor,
            ) {
                Icon(
                    modifier = Modifier.padding(10.dp).size(22.dp),
                    imageVector = icon,
                    contentDescription = null,
                    tint = contentColor,
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // A null badge draws nothing; RoundedCornerShape(50) is a 50 percent corner
                    // radius, which turns the badge into a pill.
                    if (badge != null) {
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = containerColor,
                        ) {
                            Text(
                                modifier = Modifier
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                text = badge,
                                style = MaterialTheme.typography.labelMedium,
                                color = contentColor,
                            )
                        }
                    }
                }
                // The weighted column takes all the width between the icon chip and the arrow, so
                // long text wraps instead of pushing the arrow off the row.
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowForward,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * Loads calendar items for the home screen and shows one of four states: a spinner, a sign-in
 * prompt, an error with a link to the calendar, or up to six event rows.
 */
@Composable
private fun CalendarEventsPanel(
    refreshKey: Int,
    onOpenCalendar: () -> Unit,
    onSignIn: () -> Unit,
) {
    // Read on each recomposition and also used as an effect key, so a recomposition after midnight
    // starts a fresh load and moves the Today and Tomorrow labels along.
    val today = LocalDate.now()
    // One API instance is kept for as long as the panel stays in the composition.
    val api = remember { StayMobileApi() }
    var state by remember { mutableStateOf<CalendarEventsState>(CalendarEventsState.Loading) }
    // A change to refreshKey or today cancels any load still running and starts a new one, so a
    // late result from an older load never overwrites a newer one.
    LaunchedEffect(refreshKey, today) {
        // Resetting to Loading first makes every refresh show the spinner again instead of leaving
        // the previous result on screen.
        state = CalendarEventsState.Loading
        state = loadCalendarEvents(api)
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "LIVE CALENDAR",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        text = "Next arrivals & departures",
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                TextButton(onClick = onOpenCalendar) { Text("Calendar") }
            }

            // Copying state into current lets the Failed and Ready branches smart-cast to read
            // message and items.
            when (val current = state) {
                CalendarEventsState.Loading -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(28.dp))
                    }
                }

                CalendarEventsState.SignInRequired -> {
                    Text(
                        text = "Sign in once to show live calendar events for this workspace.",
                    )
                    TextButton(onClick = onSignIn) { Text("Sign in") }
                }

                is CalendarEventsState.Failed -> {
                    Text(
                        text = current.message,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    TextButton(onClick = onOpenCalendar) { Text("Open calendar") }
                }

                is CalendarEventsState.Ready -> {
                    // Ready with no items shows a fixed message instead of an empty panel.
                    if (current.items.isEmpty()) {
                        Text(
                            text = "No arrivals or departures are scheduled in the next 14 days.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        // At most six rows appear, because loadCalendarEvents trims the list;
                        // tapping any row opens the calendar screen, not the individual event.
                        current.items.forEach { item ->
                            CalendarEventRow(
                                item = item,
                                today = today,
                                onClick = onOpenCalendar,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One event row. The trailing label is worked out from the subtitle's date range, picking the
 * departure or the arrival date depending on the detail text.
 */
@Composable
private fun CalendarEventRow(
    item: MobileWorkspaceItem,
    today: LocalDate,
    onClick: () -> Unit,
) {
    val dates = item.bookingDates()
    // An item counts as a departure when its detail contains "depart" in any letter case; a null
    // detail makes it an arrival.
    val isDeparture = item.detail?.contains("depart", ignoreCase = true) == true
    val eventDate = when {
        dates == null -> null
        isDeparture -> dates.departure
        else -> dates.arrival
    }
    // Falls back to the detail text, or "Calendar event" if there is none, when the subtitle does
    // not parse into dates. Otherwise the label is "Today", "Tomorrow" or a short
    // weekday-day-month string, compared against the today passed down from the panel.
    val label = when {
        eventDate == null -> item.detail ?: "Calendar event"
        eventDate == today -> "Today"
        eventDate == today.plusDays(1) -> "Tomorrow"
        else -> eventDate.format(DateTimeFormatter.ofPattern("EEE d MMM"))
    }
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                imageVector = Icons.Outlined.EventAvailable,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(item.title, style = MaterialTheme.typography.titleMedium)
                // Subtitle and detail rows are only drawn when present, so an item with just a
                // title makes a single-line row.
                item.subtitle?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                item.detail?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * Load state of the calendar panel; Loading and SignInRequired carry no data, while Failed holds
 * the text to show and Ready holds the items to list.
 */
private sealed interface CalendarEventsState {
    data object Loading : CalendarEventsState
    data object SignInRequired : CalendarEventsState
    data class Failed(val message: String) : CalendarEventsState
    data class Ready(val items: List<MobileWorkspaceItem>) : CalendarEventsState
}

/**
 * Maps each StayMobileApi result to a panel state, keeping only the first six items in the order
 * the API returns them.
 */
private suspend fun loadCalendarEvents(api: StayMobileApi): CalendarEventsState =
    when (val result = api.load(WorkspaceDestination.Calendar)) {
        is MobileLoadResult.Ready -> CalendarEventsState.Ready(
            items = result.snapshot.items.take(6),
        )
        // Sign-in being required is shown as its own prompt, not as an error.
        MobileLoadResult.SignInRequired -> CalendarEventsState.SignInRequired
        // A server without the native calendar feed gets a fixed explanatory message instead of an
        // error from the API.
        MobileLoadResult.ApiNotAvailable -> CalendarEventsState.Failed(
            "The native calendar feed is not available on this Stay server yet.",
        )
        is MobileLoadResult.Failed -> CalendarEventsState.Failed(result.message)
    }

/**
 * Reads the subtitle as "arrival → departure", with each side an ISO local date (year-month-day)
 * as LocalDate.parse expects; returns null when the subtitle is missing or does not match.
 */
private fun MobileWorkspaceItem.bookingDates(): BookingDates? {
    val range = subtitle ?: return null
    // Splits on the arrow character and trims each side, so spaces around the arrow do not matter.
    val parts = range.split('→').map { it.trim() }
    // A subtitle with no arrow gives one part and one with two arrows gives three, so both are
    // rejected before any parsing.
    if (parts.size != 2) return null
    // If either side fails to parse, runCatching turns the exception into null, so a malformed
    // date falls back to the detail label instead of crashing the row.
    return runCatching {
        BookingDates(
            arrival = LocalDate.parse(parts[0]),
            departure = LocalDate.parse(parts[1]),
        )
    }.getOrNull()
}
