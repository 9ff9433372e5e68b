/*
 * Shows one workspace record, fetched live through MobileOperationsApi, as a full-screen Compose
 * view, plus a separate screen for an AJPES report and the link and share helpers they use.
 * NativeMobileDetailScreen loads the record into state and, by its result, shows a loading view, a
 * message with an action, or the reservation, guest-submission or invoice content. Each content
 * composable builds a LazyColumn; the guest and AJPES screens pass their MutableState holders to
 * list-item builders, so the list and the confirmation dialog read and write the same note,
 * working, decision and result values. A guest review or invoice refresh reports back through a
 * callback that bumps a counter, which restarts the load effect.
 */
package com.valmevia.dgost.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Entry point for one record: the load effect keys on destination, item id, the local refresh
 * counter and the caller's reloadKey, so a change to any of them fetches again. Bumping reloadKey
 * from outside reloads the record in the same way that the local Try again and refresh actions do.
 */
@Composable
internal fun NativeMobileDetailScreen(
    destination: WorkspaceDestination,
    item: MobileWorkspaceItem,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    onOpenPortal: (String) -> Unit,
    onChanged: () -> Unit,
    reloadKey: Int = 0,
) {
    // Takes over the system back gesture for as long as this screen is composed and routes it to
    // onBack.
    BackHandler(onBack = onBack)
    // One api instance is kept across recompositions and also handed to the guest-submission
    // content, so the review request uses the same instance as the load.
    val api = remember { MobileOperationsApi() }
    // Only ever incremented; each increment changes an effect key and so starts a new load.
    var refresh by remember { mutableIntStateOf(0) }
    // Keyed on destination and item id so switching records drops the old result at once; refresh
    // and reloadKey are left out of the keys because the effect below already reloads the value
    // for them.
    var result by remember(destination, item.id) {
        mutableStateOf<MobileDetailResult?>(null)
    }
    // Clearing a result that is not a loaded record makes a retry show the loading screen, so a
    // failed record never stays visible while a fresh load is in flight; a loaded record stays
    // shown while it reloads, so its content keeps the state that survives a reload.
    LaunchedEffect(destination, item.id, refresh, reloadKey) {
        if (result !is MobileDetailResult.Ready) result = null
        // loadDetail suspends; if a key changes first, the effect is cancelled and this assignment
        // never runs, so a late response for an old record cannot replace the new one.
        result = api.loadDetail(destination, item.id)
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The when is matched on a local copy so smart casts work on the delegated state; null is
        // the only value that shows the spinner.
        when (val detailResult = result) {
            null -> DetailLoading(onBack)
            // Both buttons are wired, so the primary one starts sign-in and the back action still
            // leaves the screen.
            MobileDetailResult.SignInRequired -> DetailMessage(
                "Sign in to Stay",
                "Your Stay session expired before this record could be loaded.",
                "Sign in",
                onSignIn,
                onBack
            )
            // Retrying cannot help here, so the primary button simply goes back as well.
            MobileDetailResult.AccessDenied -> DetailMessage(
                "Access denied",
                "Stay did not grant this account permission to open the record.",
                "Back",
                onBack,
                onBack
            )
            is MobileDetailResult.Failed -> DetailMessage(
                "Could not load record",
                detailResult.message,
                "Try again",
                { refresh++ },
                onBack
            )
            is MobileDetailResult.Ready -> when (val detail = detailResult.detail) {
                is MobileRecordDetail.Reservation -> ReservationDetailContent(
                    detail,
                    onBack,
                    onOpenPortal
                )
                is MobileRecordDetail.GuestSubmission -> GuestSubmissionDetailContent(
                    detail,
                    api,
                    onBack,
                    onSignIn,
                    onOpenPortal
                ) {
                    // Runs only after a successful review, because submitGuestDecision calls its
                    // onChanged on Success alone; the reload then happens while the Ready record
                    // stays on screen.
                    onChanged()
                    refresh++
                }
                is MobileRecordDetail.Invoice -> InvoiceDetailContent(
                    detail,
                    onBack,
                    onOpenPortal
                ) {
                    // Called from the invoice refresh button: the Ready invoice stays visible
                    // while the new copy loads, and the caller is told of the change.
                    refresh++
                    onChanged()
                }
            }
        }
    }
}

@Composable
private fun ReservationDetailContent(
    detail: MobileRecordDetail.Reservation,
    onBack: () -> Unit,
    onOpenPortal: (String) -> Unit,
) {
    val context = LocalContext.current
    // Null when the record has no phone or when whatsAppUrl rejects the number, which controls the
    // fallback below.
    val whatsAppUrl = detail.phone?.let { phone ->
        whatsAppUrl(
            phone = phone,
            message = "Hello ${detail.leadName},\n\nRegarding reservation ${detail.reference} " +
                "(${detail.arrivalDate} to ${detail.departureDate}):\n\n"
        )
    }
    val breakfastUrl = detail.guestServicesUrl?.let { guestUrl ->
        PortalNavigation.breakfastPassUrl(guestUrl)
    }
    // Items are added in a fixed order: heading, details, contact, WhatsApp or phone notice,
    // guest-page group, notes, footer, portal button.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { ReservationDetailHeadingItem(detail, onBack) }
        item { ReservationDetailCardItem(detail) }
        // The contact card is left out only when both email and phone are null.
        if (detail.email != null || detail.phone != null) {
            item { ReservationContactCardItem(detail) }
        }
        // The let returns Unit once it adds the button, so the elvis branch runs only when no link
        // was built; the notice then appears just for a phone that is present, non-blank and not
        // accepted as international.
        whatsAppUrl?.let { directUrl ->
            item {
                ReservationWhatsAppButtonItem(context, directUrl)
            }
        } ?: detail.phone?.takeIf(String::isNotBlank)?.let {
            item { ReservationPhoneNotice() }
        }
        // The guest-page group needs a guest-services URL; when it is configured the two share
        // items appear, otherwise a portal button takes their place, and the web-path button is
        // added in both cases.
        detail.guestServicesUrl?.let {
            item { ReservationGuestPageCardItem(detail) }
            if (detail.guestServicesConfigured) {
                item { ReservationShareGuestPageItem(context, detail) }
                // The breakfast share item is added only when a breakfast URL was derived from the
                // guest URL.
                breakfastUrl?.let { item { ReservationSharePassItem(context, detail, it) } }
            } else item { with(ReservationGuestServicesButton(onOpenPortal, detail)) { Content() } }
            item { with(ReservationWebPathButton(onOpenPortal, detail)) { Content() } }
        }
        detail.notes?.let { item { ReservationNotesItem(it) } }
        item { ReservationFooterNotice() }
        item { ReservationPortalButtonItem(onOpenPortal, detail, NativeMobileDetailLabels.openReservationInPortalLabel) }
    }
}

@Composable
private fun GuestSubmissionDetailContent(
    detail: MobileRecordDetail.GuestSubmission,
    api: MobileOperationsApi,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    onOpenPortal: (String) -> Unit,
    onChanged: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the submission id so a typed note is cleared for a different submission but kept
    // while the same one reloads.
    val noteState = remember(detail.id) { mutableStateOf("") }
    val note by noteState
    // These holders are not keyed, so they outlive the reload after a review; that keeps the
    // command notice from resultState visible on the refreshed record.
    val decisionState = remember { mutableStateOf<Boolean?>(null) }
    var decisionAccept by decisionState
    val workingState = remember { mutableStateOf(false) }
    var working by workingState
    val resultState = remember { mutableStateOf<MobileCommandResult?>(null) }
    var commandResult by resultState
    // Compared case-insensitively in a fixed locale; only a pending submission gets the note field
    // and the accept and reject actions.
    val pending = detail.status.lowercase(Locale.ROOT) == "pending"
    // The MutableState objects themselves are passed, not their values, so the list items can open
    // the dialog and read the working flag that this composable also reads.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = GuestSubmissionListContent(
            detail, pending, onBack, context, noteState, workingState, resultState, decisionState, onOpenPortal
        )
    )
    // The dialog exists only while a decision is chosen; true means accept and false means reject,
    // and that choice selects the icon, title and text.
    decisionAccept?.let { accept ->
        AlertDialog(
            onDismissRequest = { if (!working) decisionAccept = null },
            confirmButton = {
                Button(
                    onClick = {
                        working = true
                        scope.launch {
                            // Runs in the composition's scope; if the screen leaves composition
                            // the coroutine is cancelled and the setters after the request do not
                            // run.
                            submitGuestDecision(api, detail, accept, note, onChanged, onSignIn, { commandResult = it }, { working = it }, { decisionAccept = it })
                        }
                    },
                    enabled = !working
                ) {
                    GuestDecisionSubmitLabel(working)
                }
            },
            dismissButton = {
                TextButton(onClick = { decisionAccept = null }, enabled = !working) {
                    GuestDecisionCancelLabel()
                }
            },
            icon = {
                Icon(
                    imageVector = if (accept) Icons.Outlined.CheckCircle else Icons.Outlined.Lock,
                    contentDescription = null
                )
            },
            title = { Text(if (accept) "Accept this guest form?" else "Reject this guest form?") },
            text = {
                Text(
                    if (accept) {
                        "Stay will create the canonical guest-book records. Check the identity fields against the submitted documents first."
                    } else {
                        "The form will be marked rejected in Stay and cannot be reviewed a second time."
                    }
                )
            }
        )
    }
}

// List items of GuestSubmissionDetailContent, handed over by GuestSubmissionListContent.
internal fun LazyListScope.guestSubmissionListItems(
    submission: MobileRecordDetail.GuestSubmission,
    pending: Boolean,
    onBack: () -> Unit,
    context: Context,
    noteState: MutableState<String>,
    workingState: MutableState<Boolean>,
    resultState: MutableState<MobileCommandResult?>,
    decisionState: MutableState<Boolean?>,
    onOpenPortal: (String) -> Unit,
) {
    // Order is header, card, WhatsApp button, one item per guest, command notice, then for pending
    // forms the note field and actions, and last the portal button.
    item { GuestSubmissionHeaderItem(submission, onBack) }
    item { GuestSubmissionCardItem(submission) }
    submission.phone?.let {
        // Missing arrival or departure dates become empty text, so the message still builds with a
        // gap instead of failing.
        val message = "Hello,\n\nRegarding your guest registration for " +
            "${submission.arrivalDate.orEmpty()} to ${submission.departureDate.orEmpty()}:\n\n"
        // Nothing is added when the number is not accepted, with no notice in its place.
        whatsAppUrl(it, message)?.let { whatsAppLink -> item { WhatsAppButtonItem(context, whatsAppLink) } }
    }
    // Keys follow the guest's position in the list, so they stay stable only while the order of
    // guests does.
    submission.guests.forEachIndexed { index, guest ->
        item(key = "guest-$index") { GuestDetailItem(guest)(this) }
    }
    // The notice sits after the guests and before the note field, so the outcome of a review
    // appears above the actions it came from.
    resultState.value?.let { result -> item { CommandNoticeItem(result)(this) } }
    if (pending) {
        item { NoteFieldItem(noteState)(this) }
        item {
            SubmitActionsItem(workingState, decisionState)(this)
        }
    }
    item { PortalButtonItem(onOpenPortal, submission)(this) }
}

// Sends the decision, then clears the spinner and closes the dialog whatever the outcome.
private suspend fun submitGuestDecision(
    api: MobileOperationsApi,
    detail: MobileRecordDetail.GuestSubmission,
    accept: Boolean,
    note: String,
    onChanged: () -> Unit,
    onSignIn: () -> Unit,
    setResult: (MobileCommandResult?) -> Unit,
    setWorking: (Boolean) -> Unit,
    setDecision: (Boolean?) -> Unit,
) {
    // The note is sent as typed, which may be an empty string when nothing was entered.
    val result = api.reviewSubmission(detail.id, accept, note)
    // onChanged is called only on Success; here it is the caller's block, which also reloads the
    // record.
    if (result is MobileCommandResult.Success) {
        onChanged()
    }
    // Sign-in is started but the result is still stored below, so the expiry message shows when
    // the user comes back.
    if (result == MobileCommandResult.SignInRequired) {
        onSignIn()
    }
    // The result is stored before the working flag is cleared and the dialog closed, so the notice
    // is already set when the list recomposes without the dialog.
    setResult(result)
    setWorking(false)
    setDecision(null)
}

@Composable
private fun RowScope.GuestDecisionSubmitLabel(working: Boolean) {
    // The label changes to an ellipsis form while the request runs, with the button disabled at
    // the same time.
    Text(if (working) "Saving\u2026" else "Confirm")
}

@Composable
private fun RowScope.GuestDecisionCancelLabel() = NativeMobileDetailLabels.guestDecisionCancelLabel(this)

// Only international numbers (leading "+" or "00") with 8 to 15 digits get a wa.me link.
internal fun whatsAppUrl(phone: String, message: String): String? {
    val trimmed = phone.trim()
    // The else branch returns null straight from the function, so a number without a leading "+"
    // or "00" never reaches the digit filter.
    val digits = when {
        trimmed.startsWith("+") -> trimmed.drop(1)
        trimmed.startsWith("00") -> trimmed.drop(2)
        else -> return null
    }.filter(Char::isDigit)
    if (digits.length !in 8..15) return null
    // Form encoding is used, so spaces in the message become "+" and line breaks become percent
    // escapes in the text parameter.
    val encoded = URLEncoder.encode(message, StandardCharsets.UTF_8.name())
    return "https://wa.me/$digits?text=$encoded"
}

internal fun shareReservationGuestPage(
    context: Context,
    reference: String,
    url: String
) = shareGuestLink(
    context = context,
    title = "Share dGost guest page",
    text = "Your dGost guest page for $reference:\n$url\n\n" +
        "Your breakfast pass is available in the Breakfast section. Use the access code supplied by the property."
)

internal fun shareBreakfastPass(
    context: Context,
    reference: String,
    url: String
) = shareGuestLink(
    context = context,
    title = "Share breakfast pass",
    text = "Breakfast pass for $reference:\n$url\n\nOpen it and show the QR at breakfast."
)

/**
 * Both share helpers end up here and differ only in the chooser title and the text sent.
 */
private fun shareGuestLink(
    context: Context,
    title: String,
    text: String
) {
    // Any exception from building or starting the intent, such as no activity to handle it, is
    // caught and turned into a toast instead of a crash.
    runCatching {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser makes the system show the app picker on every share, with the given title.
        context.startActivity(Intent.createChooser(intent, title))
    }.onFailure {
        Toast.makeText(context, "Could not open Android's share screen.", Toast.LENGTH_LONG).show()
    }
}

internal fun openWhatsApp(context: Context, url: String) {
    runCatching {
        // The wa.me address is opened with a plain view intent, so whichever app handles that link
        // opens it; if none can, the toast below is shown.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.onFailure {
        Toast.makeText(context, "WhatsApp could not be opened on this phone.", Toast.LENGTH_LONG).show()
    }
}

@Composable
private fun InvoiceDetailContent(
    detail: MobileRecordDetail.Invoice,
    onBack: () -> Unit,
    onOpenPortal: (String) -> Unit,
    onChanged: () -> Unit,
) {
    // The derived state supplies the headline label of the status card; the raw amounts are shown
    // as well.
    val state = invoicePaymentState(
        detail.status,
        detail.documentType,
        detail.grossTotal,
        detail.paid,
        detail.advances,
        detail.balanceDue
    )
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Order is header, status, refresh, portal, details, payment history, payments or an empty
        // notice, lines, and last the document button.
        item { InvoiceHeader(detail, onBack) }
        item { InvoiceStatusCard(state, detail) }
        // The refresh button only calls onChanged, which for this screen reloads the invoice and
        // notifies the caller.
        item { InvoiceActions(onChanged) }
        item { with(InvoicePortalButtonItem(onOpenPortal, detail)) { invoke() } }
        item { with(InvoiceDetailsItem(detail)) { invoke() } }
        item { with(InvoicePaymentHistoryTitleItem(detail)) { invoke() } }
        // The notice replaces the payment list when it is empty, so the history title is never
        // left with nothing under it.
        if (detail.payments.isEmpty()) item { NoPaymentsNotice() }
        detail.payments.forEachIndexed { index, payment ->
            item(key = "payment-$index") { with(InvoicePaymentItem(payment)) { invoke() } }
        }
        // The lines header is shown only when there is at least one line, so an invoice without
        // lines ends at its payments.
        if (detail.lines.isNotEmpty()) {
            item { LinesHeaderNotice() }
            detail.lines.forEachIndexed { index, line ->
                item(key = "line-$index") { with(InvoiceLineItem(line, detail)) { invoke() } }
            }
        }
        // The document button is added only when the invoice has a document path, and that path is
        // what the portal callback receives.
        detail.documentPath?.let { item { InvoiceDetailPortalButton(onOpenPortal, it, NativeMobileDetailLabels.openDocumentLabel) } }
    }
}

@Composable
private fun LazyItemScope.ReservationPhoneNotice() = NativeMobileDetailLabels.reservationPhoneNotice(this)

@Composable
private fun LazyItemScope.ReservationFooterNotice() = NativeMobileDetailLabels.reservationFooterNotice(this)

@Composable
private fun InvoiceHeader(detail: MobileRecordDetail.Invoice, onBack: () -> Unit) =
    DetailHeading(detail.number, detail.documentType.replace('_', ' '), onBack)

@Composable
private fun InvoiceStatusCard(state: InvoicePaymentState, detail: MobileRecordDetail.Invoice) = DetailCard {
    Text(state.label, style = MaterialTheme.typography.titleLarge)
    // Each amount row is left out when its value is null; the currency follows the number as plain
    // text.
    detail.grossTotal?.let { DetailRow("Total", "$it ${detail.currency}") }
    detail.paid?.let { DetailRow("Paid", "$it ${detail.currency}") }
    detail.advances?.let { DetailRow("Advances", "$it ${detail.currency}") }
    detail.balanceDue?.let { DetailRow("Balance due", "$it ${detail.currency}") }
    // The status row is always passed in, but DetailRow still drops it when the status is blank.
    DetailRow("Status", detail.status.replace('_', ' '))
}

@Composable
private fun InvoiceActions(onChanged: () -> Unit) = OutlinedButton(
    onClick = onChanged,
    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
    content = NativeMobileDetailLabels.refreshPaymentStateLabel
)

@Composable
private fun LazyItemScope.NoPaymentsNotice() = NativeMobileDetailLabels.noPaymentsNotice(this)

@Composable
private fun LazyItemScope.LinesHeaderNotice() = NativeMobileDetailLabels.invoiceLinesHeading(this)

@Composable
internal fun DetailHeading(title: String, subtitle: String, onBack: () -> Unit) = Row(
    Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    IconButton(onClick = onBack) { BackIcon() }
    // Weight 1 gives the text column all width left after the back button.
    Column(Modifier.weight(1f)) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun BackIcon() = NativeMobileDetailLabels.backIcon()

@Composable
private fun DetailLoading(onBack: () -> Unit) =
    Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
        // The back button works during loading as well, so the user can leave before the request
        // finishes.
        DetailHeading("Loading record", "Live from Stay", onBack)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            CircularProgressIndicator()
        }
    }

@Composable
private fun DetailMessage(
    title: String,
    message: String,
    action: String,
    primary: () -> Unit,
    back: () -> Unit
) = LazyColumn(
    Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp)
) {
    // The back callback goes to the heading and the primary callback to the card, so the two can
    // differ, as with sign-in.
    item { DetailMessageStayHeader(title, back) }
    item { DetailMessageCardItem(message, primary, action) }
}

@Composable
internal fun DetailCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        // The caller's content runs inside a padded column, so all children share the card's 9 dp
        // spacing.
        Column(
            Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(9.dp),
            content = content
        )
    }
}

@Composable
internal fun DetailRow(label: String, value: String) {
    // A blank value renders nothing at all, so callers can pass empty or optional text without
    // checking it first.
    if (value.isBlank()) return
    Row(
        Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The label and value split the row 40 to 60, and long values wrap inside their share.
        Text(
            label, modifier = Modifier.weight(0.4f), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(value, modifier = Modifier.weight(0.6f), style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
internal fun CommandNotice(result: MobileCommandResult) {
    // The when covers every result type, so a new result type must be added here before this
    // compiles.
    val message = when (result) {
        is MobileCommandResult.Success -> result.message
        MobileCommandResult.SignInRequired -> "Your Stay session expired. Sign in again."
        MobileCommandResult.AccessDenied -> "Stay denied this action."
        is MobileCommandResult.Failed -> result.message
    }
    // Every result other than Success, including sign-in and access denial, uses the error
    // colours.
    val failed = result !is MobileCommandResult.Success
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = if (failed) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.primaryContainer
    ) {
        Text(
            message, modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = if (failed) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

internal fun ajpesSubmissionAvailability(
    report: MobileWorkspaceItem,
    today: LocalDate,
): AjpesSubmissionAvailability {
    // A null status becomes an empty string, which matches none of the sets below and so ends as
    // NotReady unless the arrival check fires first.
    val status = report.status.orEmpty().lowercase(Locale.ROOT)
    // Checked first, so a sent report is never marked too old or available.
    if (status in setOf("queued", "submitted", "accepted", "filed")) {
        return AjpesSubmissionAvailability.AlreadySent
    }
    // Only the first ten characters of the subtitle are parsed as an ISO date; if they do not
    // parse, the date is null and the age check is skipped.
    val arrivalDate = report.subtitle
        ?.take(10)
        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    // Applies only to reports whose title contains "arrival"; an arrival two days before today is
    // before yesterday and is too old, while one yesterday still passes.
    if (
        report.title.contains("arrival", ignoreCase = true) &&
        arrivalDate?.isBefore(today.minusDays(1)) == true
    ) {
        return AjpesSubmissionAvailability.ArrivalTooOld
    }
    // Anything not listed, and any other report not caught above, is NotReady.
    return if (status in setOf("validated", "temporary_failure", "failed_temporary")) {
        AjpesSubmissionAvailability.Available
    } else {
        AjpesSubmissionAvailability.NotReady
    }
}

@Composable
internal fun NativeAjpesReportScreen(
    report: MobileWorkspaceItem,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    onOpenPortal: (String) -> Unit,
    onChanged: () -> Unit
) {
    BackHandler(onBack = onBack)
    val api = remember { MobileOperationsApi() }
    val scope = rememberCoroutineScope()
    val confirmState = remember { mutableStateOf(false) }
    var confirm by confirmState
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    val resultState = remember { mutableStateOf<MobileCommandResult?>(null) }
    // Today is read on each recomposition, so availability can change while the screen stays open.
    val today = LocalDate.now()
    val availability = ajpesSubmissionAvailability(report, today)
    // Sending is offered only for Available; every other state gets an explanatory note in the
    // list.
    val canSend = availability == AjpesSubmissionAvailability.Available

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = AjpesReportListContent(
            canSend, availability, report, onBack, submittingState, onOpenPortal, confirmState, resultState
        )
    )

    // The dialog is opened through confirmState by the submit list item and is cleared through the
    // same holder.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { if (!submitting) confirm = false },
            confirmButton = {
                NativeAjpesConfirmSendButton(
                    scope, report, onChanged, onSignIn, submittingState, api, resultState, confirmState
                )
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }, enabled = !submitting) { AjpesDismissLabel() }
            },
            icon = { AjpesDialogIcon() },
            title = { AjpesDialogTitle() },
            text = { AjpesDialogText() }
        )
    }
}

// List items of NativeAjpesReportScreen, handed over by AjpesReportListContent.
internal fun LazyListScope.ajpesReportListItems(
    canSend: Boolean,
    availability: AjpesSubmissionAvailability,
    report: MobileWorkspaceItem,
    onBack: () -> Unit,
    submittingState: MutableState<Boolean>,
    onOpenPortal: (String) -> Unit,
    confirmState: MutableState<Boolean>,
    resultState: MutableState<MobileCommandResult?>,
) {
    // Order is heading, card, command notice, portal button, send button, availability note,
    // footer.
    item { NativeAjpesReportHeading(report, onBack) }
    item { NativeAjpesReportCardItem(report) }
    // The latest command result is shown right under the report card, above the actions.
    resultState.value?.let { result ->
        item { NativeAjpesCommandNotice(result) }
    }
    item { NativeAjpesPortalButton(onOpenPortal, report, availability) }
    // The send button is added only when availability is Available, the same check that set
    // canSend.
    if (canSend) {
        item { NativeAjpesSubmitButton(submittingState, confirmState, NativeMobileDetailLabels.sendToAjpesLabel) }
    }
    // Each state other than Available adds exactly one note; Available adds none because the send
    // button is shown instead.
    when (availability) {
        AjpesSubmissionAvailability.AlreadySent -> item { NativeAjpesSentNotice(report) }
        AjpesSubmissionAvailability.ArrivalTooOld -> item { ArrivalTooOldNote() }
        AjpesSubmissionAvailability.NotReady -> item { NotReadyNote() }
        AjpesSubmissionAvailability.Available -> Unit
    }
    // The footer is added in every state.
    item { AjpesReportFooter() }
}

@Composable
private fun LazyItemScope.ArrivalTooOldNote() = NativeMobileDetailLabels.arrivalTooOldNote(this)

@Composable
private fun LazyItemScope.NotReadyNote() = NativeMobileDetailLabels.notReadyNote(this)

@Composable
private fun LazyItemScope.AjpesReportFooter() = NativeMobileDetailLabels.ajpesReportFooter(this)

@Composable
private fun RowScope.AjpesDismissLabel() = NativeMobileDetailLabels.ajpesCancelLabel(this)

@Composable
private fun AjpesDialogIcon() = NativeMobileDetailLabels.ajpesDialogIcon()

@Composable
private fun AjpesDialogTitle() = NativeMobileDetailLabels.ajpesDialogTitle()

@Composable
private fun AjpesDialogText() = NativeMobileDetailLabels.ajpesDialogText()
