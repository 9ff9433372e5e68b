/*
 * Draws the side navigation pane for tablet layouts with Jetpack Compose. The window size picks
 * either a wide pane that shows text labels or a narrow pane that shows icons only. The pane is a
 * lazy column holding a company header, a company switcher, an Overview entry, the workspace
 * destinations allowed by the enabled modules, and Settings and Help entries. Which entry is
 * highlighted depends only on the flags the caller passes in, and every click goes back out
 * through a caller callback. The only state kept here is whether the switcher's menu is open.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
internal fun TabletNavigationPane(
    windowSize: AppWindowSize,
    enabledModules: Set<String>?,
    companyWorkspace: CompanyWorkspaceSnapshot?,
    isSwitchingCompany: Boolean,
    selectedDestination: WorkspaceDestination?,
    showHome: Boolean,
    showSettings: Boolean,
    showHelp: Boolean,
    onOpenHome: () -> Unit,
    onSwitchCompany: (CompanyWorkspace) -> Unit,
    onOpenDestination: (WorkspaceDestination) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHelp: () -> Unit,
) {
    // One flag controls the layout: the pane is 244dp wide with 12dp side padding and shows
    // labels, or it is 92dp wide with 8dp padding and shows icons only.
    val expanded = windowSize.hasWideNavigation

    Surface(
        modifier = Modifier
            .fillMaxHeight()
            .width(if (expanded) 244.dp else 92.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 2.dp,
    ) {
        // A lazy column lets the pane scroll when a short screen or many enabled modules give more
        // entries than fit.
        LazyColumn(
            contentPadding = PaddingValues(
                horizontal = if (expanded) 12.dp else 8.dp,
                vertical = 18.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            item {
                // In the narrow pane this item still exists but draws nothing. The text falls back
                // to a loading message when the snapshot or its current company is null.
                if (expanded) {
                    Text(
                        text = companyWorkspace?.current?.name ?: "Loading company…",
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                    )
                }
            }
            item {
                CompanySwitcher(
                    companyWorkspace = companyWorkspace,
                    expanded = expanded,
                    isSwitching = isSwitchingCompany,
                    onSwitch = onSwitchCompany,
                )
            }
            item {
                // A Spacer with no size but 4dp padding on every side takes 8dp of height, which
                // adds to the 6dp arrangement gap.
                Spacer(modifier = Modifier.padding(4.dp))
            }
            item {
                TabletNavigationItem(
                    label = "Overview",
                    icon = Icons.Outlined.Dashboard,
                    selected = showHome,
                    expanded = expanded,
                    onClick = onOpenHome,
                )
            }
            // Destinations whose module is not enabled are hidden; a null set means every module is available.
            WorkspaceDestination.entries.filter { destination ->
                enabledModules == null || destination.requiredModule == null || destination.requiredModule in enabledModules
            }.forEach { destination ->
                item(key = destination.name) {
                    // A destination is highlighted only when Overview, Settings and Help are all
                    // off, so one screen flag takes priority. For example, with showSettings true
                    // and a selectedDestination set, Settings is highlighted and the destination
                    // is not. The destination's enum name is the item key, which stays stable when
                    // filtering adds or removes other items.
                    TabletNavigationItem(
                        label = destination.navigationLabel,
                        icon = destination.icon,
                        selected = !showHome && !showSettings && !showHelp && destination == selectedDestination,
                        expanded = expanded,
                        onClick = { onOpenDestination(destination) },
                    )
                }
            }
            item {
                // This 16dp gap sets Settings and Help apart from the destinations above.
                Spacer(modifier = Modifier.padding(8.dp))
            }
            item {
                TabletNavigationItem(
                    label = "Settings",
                    icon = Icons.Outlined.Settings,
                    selected = showSettings,
                    expanded = expanded,
                    onClick = onOpenSettings,
                )
            }
            item {
                TabletNavigationItem(
                    label = "Help",
                    icon = Icons.AutoMirrored.Outlined.HelpOutline,
                    selected = showHelp,
                    expanded = expanded,
                    onClick = onOpenHelp,
                )
            }
        }
    }
}

@Composable
private fun CompanySwitcher(
    companyWorkspace: CompanyWorkspaceSnapshot?,
    expanded: Boolean,
    isSwitching: Boolean,
    onSwitch: (CompanyWorkspace) -> Unit,
) {
    // The open state is remembered locally, so it resets when the switcher leaves composition.
    var menuExpanded by remember { mutableStateOf(false) }
    // A null snapshot becomes an empty list. The click handler opens the menu only when there are
    // at least two workspaces and no switch is running, so clicks with zero or one workspace do
    // nothing.
    val workspaces = companyWorkspace?.workspaces.orEmpty()

    Box(modifier = Modifier.fillMaxWidth()) {
        NavigationDrawerItem(
            label = {
                if (expanded) {
                    Text(
                        text = when {
                            // The switching message wins over the other cases, even when the
                            // snapshot is null.
                            isSwitching -> "Switching company…"
                            companyWorkspace != null -> "Switch company"
                            else -> "Loading company…"
                        },
                        maxLines = 1,
                    )
                }
            },
            selected = false,
            onClick = { if (workspaces.size > 1 && !isSwitching) menuExpanded = true },
            modifier = Modifier.fillMaxWidth(),
            icon = {
                Icon(
                    imageVector = Icons.Outlined.Business,
                    contentDescription = null,
                )
            },
            colors = NavigationDrawerItemDefaults.colors(),
        )
        // The menu sits inside the full-width Box, so it is placed relative to the switcher row.
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
        ) {
            // The menu closes before onSwitch runs. The workspace already selected shows a
            // "Current" marker and is disabled, so choosing it cannot start a switch to the same
            // company.
            workspaces.forEach { workspace ->
                DropdownMenuItem(
                    text = { Text(workspace.name) },
                    onClick = {
                        menuExpanded = false
                        onSwitch(workspace)
                    },
                    leadingIcon = if (workspace.selected) {
                        { Text("Current") }
                    } else {
                        null
                    },
                    enabled = !workspace.selected,
                )
            }
        }
    }
}

@Composable
private fun TabletNavigationItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // When the pane is narrow, the label slot is empty, but the icon keeps the label as its
    // content description so accessibility services still announce it.
    NavigationDrawerItem(
        label = {
            if (expanded) {
                Text(label, maxLines = 1)
            }
        },
        selected = selected,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        icon = {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(26.dp),
            )
        },
        colors = NavigationDrawerItemDefaults.colors(),
    )
}
