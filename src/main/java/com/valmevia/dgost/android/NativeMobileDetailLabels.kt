/*
 * Holds single instances of the composable lambdas that the detail screens pass into Compose
 * slots, grouped by receiver type. RowScope entries fill button rows, LazyItemScope entries are
 * list item bodies, receiverless entries fit plain slots such as dialog parts or a Surface, and
 * one ColumnScope entry is a card body. Two entries build on others: reservationFooterNotice puts
 * portalChangesText inside a Surface, and noPaymentsNotice puts noPaymentsContent inside a
 * DetailCard. Colours and typography come from MaterialTheme when an entry is drawn, so they
 * follow the theme that encloses the caller.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable lambda instances of the detail screens: static labels, notes and dialog slots.
object NativeMobileDetailLabels {
    /**
     * Label of the AJPES report's send button. Each entry holds no captured values, so one
     * instance serves every report.
     */
    internal val sendToAjpesLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = null)
        Text(" Send to AJPES")
    }
    /**
     * The declared type fixes the receiver scope. A LazyItemScope lambda can only be passed where
     * a list item body is expected, and a RowScope lambda does not fit there.
     */
    internal val arrivalTooOldNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "This arrival is more than a day old, so dGost no longer sends it to AJPES. File it in the portal.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    /**
     * Uses onSurfaceVariant rather than the error colour of arrivalTooOldNote, so it reads as a
     * muted hint rather than an error.
     */
    internal val notReadyNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "This report is not validated yet. Check it in the portal before sending it to AJPES.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    /**
     * Set in bodySmall, so it is smaller than the bodyMedium notes above it.
     */
    internal val ajpesReportFooter: @Composable LazyItemScope.() -> Unit = {
        Text(
            "AJPES answers Stay, not the phone; the report state here follows Stay's record.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
    /**
     * Holds the same text as guestDecisionCancelLabel but is a separate instance, so either can
     * change without affecting the other.
     */
    internal val ajpesCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /**
     * A @Composable () -> Unit has no receiver scope, so it fits the plain slots of a dialog:
     * its icon, title and text.
     */
    internal val ajpesDialogIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = null) }
    /**
     * Has no receiver, so it fills the dialog's title slot directly.
     */
    internal val ajpesDialogTitle: @Composable () -> Unit = { Text("Send this report to AJPES?") }
    /**
     * Holds a single Text, and the dialog decides where it is placed.
     */
    internal val ajpesDialogText: @Composable () -> Unit = {
        Text("Stay files the report with AJPES. A report that was sent cannot be sent again from dGost.")
    }
    internal val messageOnWhatsAppLabel: @Composable RowScope.() -> Unit = { Text("Message on WhatsApp") }
    /**
     * The prefixes in the string only show the accepted forms; nothing in this note checks the
     * number.
     */
    internal val reservationPhoneNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
            "WhatsApp needs the phone in international form (+386… or 00386…).",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    /**
     * Has no icon, so the button shows the text alone.
     */
    internal val shareGuestPageLabel: @Composable RowScope.() -> Unit = { Text("Share guest page") }
    internal val shareBreakfastPassLabel: @Composable RowScope.() -> Unit = { Text("Share breakfast pass") }
    /**
     * Puts 8.dp of start padding on the Text to separate it from the icon, unlike the send and
     * refresh labels, which start their strings with a space.
     */
    internal val guestServicesLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.EventAvailable, contentDescription = null)
        Text(
            text = "Gästeservices anfragen",
            modifier = Modifier.padding(start = 8.dp),
            fontWeight = FontWeight.SemiBold,
        )
    }
    /**
     * Uses the same layout as guestServicesLabel: the icon, then semi-bold text with 8.dp of start
     * padding.
     */
    internal val detailsInPortalLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Language, contentDescription = null)
        Text(
            text = "Details im Portal öffnen",
            modifier = Modifier.padding(start = 8.dp),
            fontWeight = FontWeight.SemiBold,
        )
    }
    /**
     * Fills the width of whatever holds it and pads 16.dp on every side, so the text keeps that
     * margin inside the Surface of reservationFooterNotice.
     */
    internal val portalChangesText: @Composable () -> Unit = {
        Text(
            "Dates, units, prices and cancellations are changed in the portal.",
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    /**
     * A Surface's content parameter takes a receiverless composable, which is why
     * portalChangesText is declared without a scope.
     */
    internal val reservationFooterNotice: @Composable LazyItemScope.() -> Unit = {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant,
            content = portalChangesText
        )
    }
    internal val openReservationInPortalLabel: @Composable RowScope.() -> Unit = { Text("Open reservation in portal") }
    /**
     * A shorter label than messageOnWhatsAppLabel, for places where the longer text would not fit.
     */
    internal val whatsAppLabel: @Composable RowScope.() -> Unit = {
        Text("WhatsApp")
    }
    /**
     * Has no receiver, so it fits receiverless slots rather than a button row.
     */
    internal val noteLabel: @Composable () -> Unit = { Text("Note") }
    /**
     * Holds plain text with no icon; it pairs with approveLabel.
     */
    internal val rejectLabel: @Composable RowScope.() -> Unit = {
        Text("Reject")
    }
    internal val approveLabel: @Composable RowScope.() -> Unit = {
        Text("Approve")
    }
    /**
     * Holds the same wording as openReservationInPortalLabel without the word "reservation".
     */
    internal val openInPortalLabel: @Composable RowScope.() -> Unit = {
        Text("Open in portal")
    }
    internal val guestDecisionCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /**
     * Separates the icon from the text with a space at the start of the string, as
     * sendToAjpesLabel does.
     */
    internal val refreshPaymentStateLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Refresh, contentDescription = null)
        Text(" Refresh payment state")
    }
    internal val markPaidLabel: @Composable RowScope.() -> Unit = { Text("Mark paid") }
    /**
     * This is the only ColumnScope entry, so only a column-style slot such as a DetailCard can
     * take it.
     */
    internal val noPaymentsContent: @Composable ColumnScope.() -> Unit = {
        Text("No payments yet", style = MaterialTheme.typography.titleMedium)
        Text(
            "Payments recorded in the portal appear here.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    /**
     * Wrapping the ColumnScope body in DetailCard lets the notice be used where a LazyItemScope
     * list item is expected.
     */
    internal val noPaymentsNotice: @Composable LazyItemScope.() -> Unit = { DetailCard(content = noPaymentsContent) }
    /**
     * Uses titleLarge, so the heading is larger than the titleMedium line in noPaymentsContent.
     */
    internal val invoiceLinesHeading: @Composable LazyItemScope.() -> Unit = {
        Text("Invoice lines", style = MaterialTheme.typography.titleLarge)
    }
    internal val openDocumentLabel: @Composable RowScope.() -> Unit = { Text("Open document") }
    /**
     * Entries may use one another, as reservationFooterNotice and noPaymentsNotice do; each is only
     * read when it is drawn, after the object has loaded.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
    }
}
