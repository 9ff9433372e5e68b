/*
 * Shows the staff task board. ServiceTasksScreen loads a ServiceTasksResult through
 * ServiceTasksApi and maps it to a spinner, a message screen or the board. The board lays out
 * rooms, tasks and the work and client reports as one list on phones and as an adaptive grid on
 * tablets. Each write action (task transition, comment, room readiness) runs in the screen's
 * coroutine scope, keeps its result for a notice and bumps retryCount, so the load effect fetches
 * a fresh snapshot. While the breakfast scanner is open it replaces the whole screen, and closing
 * it also reloads.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Holds all board state apart from per-card comment drafts. A new reloadKey from the caller, a
 * bumped retryCount or a newly picked propertyId each restarts the load.
 */
@Composable
internal fun ServiceTasksScreen(
    windowSize: AppWindowSize,
    reloadKey: Int,
    onOpenPortal: (String) -> Unit,
    onSignIn: () -> Unit
) {
    // Remembered, so one api instance serves every recomposition of this screen.
    val api = remember { ServiceTasksApi() }
    val scope = rememberCoroutineScope()
    // Stays null until a property chip is picked, and is handed to api.load unchanged.
    var propertyId by remember { mutableStateOf<String?>(null) }
    // Bumping this re-runs the load effect below.
    var retryCount by remember { mutableIntStateOf(0) }
    // null means a load is in progress, and ServiceLoading is shown for that case.
    var loadState by remember { mutableStateOf<ServiceTasksResult?>(null) }
    // In this code it is only ever overwritten by a later command result, so the last notice is
    // shown again on each reloaded board.
    var commandResult by remember { mutableStateOf<MobileCommandResult?>(null) }
    var showScanner by remember { mutableStateOf(false) }

    // Returning early also takes the load effect out of composition, which cancels any load still
    // in flight. The effect starts over once the scanner closes and the screen recomposes.
    if (showScanner) {
        BreakfastScannerScreen(
            onBack = {
                showScanner = false
                retryCount++
            },
            onSignIn = onSignIn
        )
        return
    }

    // A change to any key cancels the running block and launches it again. Clearing loadState
    // first shows the spinner on every reload, including the reload that follows each command.
    LaunchedEffect(reloadKey, retryCount, propertyId) {
        loadState = null
        loadState = api.load(propertyId)
    }

    // Each result maps to exactly one screen. Failed offers a retry through retryCount, while
    // AccessDenied and ApiNotAvailable send the user to the portal path.
    when (val result = loadState) {
        null -> ServiceLoading()
        ServiceTasksResult.SignInRequired -> ServiceMessage(
            title = "Sign in to Stay",
            body = "Sign in once to load the assigned staff task board.",
            actionLabel = "Sign in",
            onAction = onSignIn
        )
        ServiceTasksResult.AccessDenied -> ServiceMessage(
            title = "No staff-task access",
            body = "This account needs a Housekeeping, Kitchen, Head of reception or manager role for a property.",
            actionLabel = "Open Portal",
            onAction = { onOpenPortal("/service-operations") }
        )
        ServiceTasksResult.ApiNotAvailable -> ServiceMessage(
            title = "Native task board is being prepared",
            body = "Use the matching Stay page until the mobile endpoint is live.",
            actionLabel = "Open Portal",
            onAction = { onOpenPortal("/service-operations") }
        )
        is ServiceTasksResult.Failed -> ServiceMessage(
            title = "Could not load staff tasks",
            body = result.message,
            actionLabel = "Try again",
            onAction = { retryCount++ }
        )
        is ServiceTasksResult.Ready -> ServiceBoard(
            windowSize = windowSize,
            snapshot = result.snapshot,
            commandResult = commandResult,
            onPropertySelected = { propertyId = it },
            onTaskTransition = { task, status ->
                scope.launch {
                    // SignInRequired only starts sign-in, and it neither stores the result nor
                    // reloads. Any other result, for example Failed("…"), becomes the notice, and
                    // retryCount++ refetches the board so the new task state shows.
                    when (val transition = api.transition(task.id, status)) {
                        MobileCommandResult.SignInRequired -> onSignIn()
                        else -> {
                            commandResult = transition
                            retryCount++
                        }
                    }
                }
            },
            onTaskComment = { task, body ->
                scope.launch {
                    // Follows the same pattern as transitions: sign-in on SignInRequired,
                    // otherwise store the result as the notice and reload.
                    when (val comment = api.comment(task.id, body)) {
                        MobileCommandResult.SignInRequired -> onSignIn()
                        else -> {
                            commandResult = comment
                            retryCount++
                        }
                    }
                }
            },
            onRoomReadiness = { room, readiness ->
                scope.launch {
                    // Readiness changes are sent by room id rather than task id, and the result is
                    // handled the same way as the task commands.
                    when (val transition = api.readiness(room.id, readiness)) {
                        MobileCommandResult.SignInRequired -> onSignIn()
                        else -> {
                            commandResult = transition
                            retryCount++
                        }
                    }
                }
            },
            onScanBreakfast = { showScanner = true },
            onManage = { onOpenPortal("/service-operations") }
        )
    }
}

/**
 * Picks the layout and passes every callback through untouched. The phone path builds a single
 * column, and tablets get TabletServiceBoard.
 */
@Composable
private fun ServiceBoard(
    windowSize: AppWindowSize,
    snapshot: ServiceTasksSnapshot,
    commandResult: MobileCommandResult?,
    onPropertySelected: (String) -> Unit,
    onTaskTransition: (ServiceTaskItem, String) -> Unit,
    onTaskComment: (ServiceTaskItem, String) -> Unit,
    onRoomReadiness: (ServiceRoom, String) -> Unit,
    onScanBreakfast: () -> Unit,
    onManage: () -> Unit
) {
    if (windowSize.isTablet) {
        TabletServiceBoard(
            windowSize = windowSize,
            snapshot = snapshot,
            commandResult = commandResult,
            onPropertySelected = onPropertySelected,
            onTaskTransition = onTaskTransition,
            onTaskComment = onTaskComment,
            onRoomReadiness = onRoomReadiness,
            onScanBreakfast = onScanBreakfast,
            onManage = onManage
        )
        return
    }

    // Items appear in this order: heading, property chips, notice, breakfast card, rooms, tasks,
    // work report, client report, manage card. TabletServiceBoard repeats the same order.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text(
                "Staff Tasks",
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold
            )
        }
        // With zero or one property there is nothing to switch between, so the chips are left out.
        if (snapshot.properties.size > 1) {
            item { PropertySelector(snapshot, onPropertySelected) }
        }
        // No notice item is added until some command has returned a result.
        commandResult?.let { item { ServiceNotice(it) } }
        if (snapshot.canScanBreakfast) item { BreakfastScanCard(onScanBreakfast) }
        if (snapshot.rooms.isNotEmpty()) {
            item { SectionTitle("Room readiness") }
            for (room in snapshot.rooms) {
                // Lazy-list keys must be unique across all items. Room keys get a "room-" prefix
                // while task keys use task.id bare, so a room and a task that share an id still
                // get different keys.
                item(key = "room-${room.id}") { RoomCard(room, onRoomReadiness) }
            }
        }
        item { SectionTitle("Operational tasks") }
        if (snapshot.tasks.isEmpty()) {
            item { EmptyServiceState() }
        } else {
            for (task in snapshot.tasks) {
                // Task ids must be unique within the snapshot, because lazy lists reject duplicate
                // keys.
                item(key = task.id) { TaskCard(task, onTaskTransition, onTaskComment) }
            }
        }
        if (snapshot.workReport.isNotEmpty()) {
            item { WorkReportHeader(snapshot) }
            // Putting the index into the key keeps two summaries with the same worker and area
            // distinct. For example, rows 0 and 1 get "work-0-…" and "work-1-…".
            snapshot.workReport.forEachIndexed { index, summary ->
                item(key = "work-$index-${summary.worker}-${summary.area}") {
                    ServiceBoardWorkCard(summary).Content()
                }
            }
        }
        if (snapshot.myClientReport.isNotEmpty()) {
            item { SectionTitle("Client report") }
            snapshot.myClientReport.forEachIndexed { index, summary ->
                item(key = "client-$index-${summary.client}-${summary.area}") {
                    ServiceBoardClientWorkCard(summary).Content()
                }
            }
        }
        // The portal shortcut appears only when the snapshot grants management.
        if (snapshot.canManage) item { ManageCard(onManage) }
    }
}

/**
 * Builds the same sections in the same order as the phone list. Headings, chips, the notice and
 * the breakfast card span the whole row, while room, task and report cards fill one cell each, so
 * they sit side by side.
 */
@Composable
private fun TabletServiceBoard(
    windowSize: AppWindowSize,
    snapshot: ServiceTasksSnapshot,
    commandResult: MobileCommandResult?,
    onPropertySelected: (String) -> Unit,
    onTaskTransition: (ServiceTaskItem, String) -> Unit,
    onTaskComment: (ServiceTaskItem, String) -> Unit,
    onRoomReadiness: (ServiceRoom, String) -> Unit,
    onScanBreakfast: () -> Unit,
    onManage: () -> Unit
) {
    // Adaptive columns fit as many cells as the width allows, each at least minWidth and with 16dp
    // gaps. For example, 1052dp of content width holds two 480dp columns (480+16+480=976) but not
    // three.
    val minWidth = if (windowSize == AppWindowSize.Expanded) 480.dp else 420.dp
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minWidth),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // maxLineSpan makes the item take the full row whatever the current column count is.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                "Staff Tasks",
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold
            )
        }
        if (snapshot.properties.size > 1) {
            item(span = { GridItemSpan(maxLineSpan) }) { PropertySelector(snapshot, onPropertySelected) }
        }
        commandResult?.let { item(span = { GridItemSpan(maxLineSpan) }) { ServiceNotice(it) } }
        if (snapshot.canScanBreakfast) {
            item(span = { GridItemSpan(maxLineSpan) }) { BreakfastScanCard(onScanBreakfast) }
        }
        if (snapshot.rooms.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle("Room readiness") }
            for (room in snapshot.rooms) {
                // Without a span each room card takes a single cell, so rooms flow across the
                // columns.
                item(key = "room-${room.id}") { RoomCard(room, onRoomReadiness) }
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle("Operational tasks") }
        if (snapshot.tasks.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { EmptyServiceState() }
        } else {
            for (task in snapshot.tasks) {
                item(key = task.id) { TaskCard(task, onTaskTransition, onTaskComment) }
            }
        }
        if (snapshot.workReport.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { WorkReportHeader(snapshot) }
            snapshot.workReport.forEachIndexed { index, summary ->
                item(key = "work-$index-${summary.worker}-${summary.area}") {
                    ServiceBoardWorkCard(summary).Content()
                }
            }
        }
        if (snapshot.myClientReport.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle("Client report") }
            snapshot.myClientReport.forEachIndexed { index, summary ->
                item(key = "client-$index-${summary.client}-${summary.area}") {
                    ServiceBoardClientWorkCard(summary).Content()
                }
            }
        }
        if (snapshot.canManage) item(span = { GridItemSpan(maxLineSpan) }) { ManageCard(onManage) }
    }
}

@Composable
private fun TaskCard(
    item: ServiceTaskItem,
    onTaskTransition: (ServiceTaskItem, String) -> Unit,
    onTaskComment: (ServiceTaskItem, String) -> Unit
) {
    // Keyed on item.id, so a card reused for another task starts with an empty, closed composer.
    // Every command sets loadState to null, which removes the board from composition, so unsent
    // drafts on any card are lost on that reload.
    var commentDraft by remember(item.id) { mutableStateOf("") }
    var showCommentComposer by remember(item.id) { mutableStateOf(false) }
    // "assigned" is dropped, so no button moves a task back to that status. The other targets keep
    // the server's order.
    val transitions = item.allowedTransitions.filterNot { it == "assigned" }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Underscores in the area are shown as spaces, for example "front_desk" becomes "front
            // desk".
            Text(
                item.area.replace('_', ' '),
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.fillMaxWidth()
            )
            // Overdue takes priority in the pill. A task with status "in_progress" and overdue
            // true shows "overdue".
            NativeTaskStatus(if (item.overdue) "overdue" else item.status)
            Text(item.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.fillMaxWidth())
            item.unit?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.fillMaxWidth())
            }
            Text(
                item.assignee ?: "Unassigned",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth()
            )
            item.instructions?.let { instructions ->
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    InstructionsText(instructions)
                }
            }
            item.dueAt?.let {
                Text("Due $it", style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth())
            }
            // Only the norms that are present are joined. With normMinutes 30, normAmount 12.5 and
            // normCurrency "EUR" the line reads "30 min norm · 12.5 EUR norm".
            if (item.normMinutes != null || item.normAmount != null) {
                Text(
                    listOfNotNull(
                        item.normMinutes?.let { "$it min norm" },
                        item.normAmount?.let { "$it ${item.normCurrency.orEmpty()} norm" }
                    ).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            if (item.guestOrder) {
                Text("Guest order", color = MaterialTheme.colorScheme.tertiary, modifier = Modifier.fillMaxWidth())
            }
            item.comments.forEach { comment ->
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    CommentText(comment)
                }
            }
            if (transitions.isNotEmpty()) {
                HorizontalDivider(Modifier.padding(vertical = 2.dp))
            }
            // "completed" gets the filled primary button labelled Mark done. Every other target
            // gets an outlined button with its formatted name.
            transitions.forEach { status ->
                if (status == "completed") {
                    Button(
                        onClick = { onTaskTransition(item, status) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp)
                    ) { Text("Mark done") }
                } else {
                    OutlinedButton(
                        onClick = { onTaskTransition(item, status) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp)
                    ) { TransitionLabel(status) }
                }
            }
            if (showCommentComposer) {
                HorizontalDivider(Modifier.padding(vertical = 2.dp))
                // take(1000) cuts typed or pasted text down to its first 1000 characters.
                OutlinedTextField(
                    value = commentDraft,
                    onValueChange = { commentDraft = it.take(1000) },
                    label = { Text("Comment") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth()
                )
                // Enabled only for a draft that is not blank. The draft is cleared and the
                // composer closed at once, and the send result arrives later as the board notice.
                Button(
                    onClick = {
                        onTaskComment(item, commentDraft)
                        commentDraft = ""
                        showCommentComposer = false
                    },
                    enabled = commentDraft.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp)
                ) { Text("Send comment") }
                // Cancel throws away the draft as well as closing the composer, so reopening
                // starts empty.
                OutlinedButton(
                    onClick = {
                        commentDraft = ""
                        showCommentComposer = false
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp)
                ) { Text("Cancel") }
            } else {
                OutlinedButton(
                    onClick = { showCommentComposer = true },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp)
                ) { Text("Add comment") }
            }
        }
    }
}

/**
 * Shows one work summary. showClient adds the client name as a title. With taskCount 4,
 * normMinutes 120, normAmount 60 and currency "EUR" the last line reads "4 done · 120 min · 60
 * EUR".
 */
@Composable
internal fun ServiceWorkCard(summary: ServiceWorkSummary, showClient: Boolean) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (showClient) {
                Text(summary.client, style = MaterialTheme.typography.titleMedium)
            }
            Text("${summary.property} · ${summary.area.replace('_', ' ')}")
            Text(summary.worker, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                "${summary.taskCount} done · ${summary.normMinutes} min · " +
                    "${summary.normAmount} ${summary.currency}",
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

@Composable
private fun RoomCard(room: ServiceRoom, onReadiness: (ServiceRoom, String) -> Unit) {
    // Readiness moves allowed from each state. For example, "clean" can become inspected, dirty or
    // out_of_service, while "out_of_service" can only return to dirty. An unknown value shows its
    // pill but no buttons.
    val transitions = when (room.readiness) {
        "dirty" -> listOf("clean", "out_of_service")
        "clean" -> listOf("inspected", "dirty", "out_of_service")
        "inspected" -> listOf("dirty", "out_of_service")
        "out_of_service" -> listOf("dirty")
        else -> emptyList()
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${room.code} · ${room.name}", style = MaterialTheme.typography.titleMedium)
            NativeTaskStatus(room.readiness)
            // The first matching flag wins, so a room with both an arrival and a departure today
            // shows "Arrival today".
            Text(
                when {
                    room.arrivalToday -> "Arrival today"
                    room.departureToday -> "Departure today"
                    room.occupiedTonight -> "Occupied tonight"
                    else -> "Vacant tonight"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            transitions.forEach { readiness ->
                OutlinedButton(
                    onClick = { onReadiness(room, readiness) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp)
                ) { TransitionLabel(readiness) }
            }
        }
    }
}

/**
 * Status pill shared by tasks and rooms. RoundedCornerShape(50) rounds by 50 percent, which gives
 * fully round ends.
 */
@Composable
private fun NativeTaskStatus(status: String) {
    Surface(
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.primaryContainer
    ) {
        Text(
            status.replace('_', ' '),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
        )
    }
}

@Composable
private fun ServiceNotice(result: MobileCommandResult) {
    // Success and Failed show the server's text, and the two fixed cases get local wording.
    val message = when (result) {
        is MobileCommandResult.Success -> result.message
        MobileCommandResult.SignInRequired -> "Sign in again to continue."
        MobileCommandResult.AccessDenied -> "Stay denied this action."
        is MobileCommandResult.Failed -> result.message
    }
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.secondaryContainer
    ) {
        Text(message, modifier = Modifier.padding(14.dp))
    }
}

/**
 * Shown for every load, including the one that follows each command, because the screen clears
 * loadState first.
 */
@Composable
private fun ServiceLoading() {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator()
        Text("Loading staff tasks…", modifier = Modifier.padding(top = 14.dp))
    }
}

@Composable
private fun ServiceMessage(
    title: String,
    body: String,
    actionLabel: String,
    onAction: () -> Unit
) {
    // A lazy column lets a long body scroll on small screens. The heading repeats the board's
    // title so every state looks alike.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Text(
                "Staff Tasks",
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold
            )
        }
        item { ServiceMessageTitle(title).Content() }
        item { ServiceMessageBody(body).Content() }
        item { ServiceMessageAction(onAction, actionLabel).Content() }
    }
}

@Composable
private fun PropertySelector(snapshot: ServiceTasksSnapshot, onPropertySelected: (String) -> Unit) {
    // One chip per property; the selected one follows the board's selectedPropertyId.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The highlight follows the snapshot's selectedPropertyId, not the local propertyId. After
        // a tap, the chip changes only once the reloaded snapshot arrives.
        snapshot.properties.forEach { property ->
            FilterChip(
                selected = property.id == snapshot.selectedPropertyId,
                onClick = { onPropertySelected(property.id) },
                label = { Text(property.name) }
            )
        }
    }
}

@Composable
private fun BreakfastScanCard(onScanBreakfast: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Breakfast", style = MaterialTheme.typography.titleMedium)
            Button(
                onClick = onScanBreakfast,
                modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp)
            ) { Text("Scan breakfast pass") }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun EmptyServiceState() {
    Text("No open tasks right now.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun WorkReportHeader(snapshot: ServiceTasksSnapshot) {
    ServiceBoardCompletedWork(snapshot).Content()
}

@Composable
private fun ManageCard(onManage: () -> Unit) {
    ServiceBoardPortalButton(onManage).Content()
}

@Composable
private fun InstructionsText(instructions: String) {
    Text(instructions, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(12.dp))
}

@Composable
private fun CommentText(comment: ServiceComment) {
    // The author and body are always shown. createdAt is printed as given and left out when null.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(comment.author, style = MaterialTheme.typography.labelLarge)
        Text(comment.body)
        comment.createdAt?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun TransitionLabel(status: String) {
    // Target statuses and readiness values are shown with underscores as spaces, e.g.
    // "in_progress" reads "In progress".
    Text(status.replace('_', ' ').replaceFirstChar { it.uppercase() })
}
