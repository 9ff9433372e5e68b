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
object ComposableSingletonsNativeMobileDetailScreenKt {
    /**
     * Label of the AJPES report's send button. Each entry holds no captured values, so one
     * instance serves every report.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = null)
        Text(" Send to AJPES")
    }
    /**
     * The declared type fixes the receiver scope. A LazyItemScope lambda can only be passed where
     * a list item body is expected, and a RowScope lambda does not fit there.
     */
    internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
        Text(
            "This arrival is more than a day old, so dGost no longer sends it to AJPES. File it in the portal.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    internal val lambda_3: @Composable LazyItemScope.() -> Unit = {
        Text(
            "This report is not validated yet. Check it in the portal before sending it to AJPES.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    internal val lambda_4: @Composable LazyItemScope.() -> Unit = {
        Text(
            "AJPES answers Stay, not the phone; the report state here follows Stay's record.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
    internal val lambda_5: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /**
     * A @Composable () -> Unit has no receiver scope, so it fits the plain slots of a dialog:
     * its icon, title and text.
     */
    internal val lambda_6: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = null) }
    internal val lambda_7: @Composable () -> Unit = { Text("Send this report to AJPES?") }
    internal val lambda_8: @Composable () -> Unit = {
        Text("Stay files the report with AJPES. A report that was sent cannot be sent again from dGost.")
    }
    internal val lambda_9: @Composable RowScope.() -> Unit = { Text("Message on WhatsApp") }
    internal val lambda_10: @Composable LazyItemScope.() -> Unit = {
        Text(
            "WhatsApp needs the phone in international form (+386… or 00386…).",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    internal val lambda_11: @Composable RowScope.() -> Unit = { Text("Share guest page") }
    internal val lambda_12: @Composable RowScope.() -> Unit = { Text("Share breakfast pass") }
    internal val lambda_13: @Composable RowScope.() -> Unit = {
        // Decorative icon; the text beside it carries the accessible label.
        Icon(Icons.Default.EventAvailable, contentDescription = null)
        Text(
            text = "Gästeservices anfragen",
            modifier = Modifier.padding(start = 8.dp),
            fontWeight = FontWeight.SemiBold,
        )
    }
    internal val lambda_14: @Composable RowScope.() -> Unit = {
        // Null description because the adjacent text already labels the button for
        // accessibility.
        Icon(Icons.Default.Language, contentDescription = null)
        Text(
            text = "Details im Portal öffnen",
            modifier = Modifier.padding(start = 8.dp),
            fontWeight = FontWeight.SemiBold,
        )
    }
    internal val lambda_15: @Composable () -> Unit = {
        Text(
            "Dates, units, prices and cancellations are changed in the portal.",
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    /**
     * Each entry has to keep its own number. Callers in the item files name the entry, so
     * renumbering would hand them another label.
     */
    internal val lambda_16: @Composable LazyItemScope.() -> Unit = {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant,
            content = lambda_15
        )
    }
    internal val lambda_17: @Composable RowScope.() -> Unit = { Text("Open reservation in portal") }
    internal val lambda_18: @Composable RowScope.() -> Unit = {
        Text("WhatsApp")
    }
    internal val lambda_19: @Composable () -> Unit = { Text("Note") }
    internal val lambda_20: @Composable RowScope.() -> Unit = {
        Text("Reject")
    }
    internal val lambda_21: @Composable RowScope.() -> Unit = {
        Text("Approve")
    }
    internal val lambda_22: @Composable RowScope.() -> Unit = {
        Text("Open in portal")
    }
    internal val lambda_23: @Composable RowScope.() -> Unit = { Text("Cancel") }
    internal val lambda_24: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Refresh, contentDescription = null)
        Text(" Refresh payment state")
    }
    internal val lambda_25: @Composable RowScope.() -> Unit = { Text("Mark paid") }
    /**
     * This is the only ColumnScope entry, so only a column-style slot such as a DetailCard can
     * take it.
     */
    internal val lambda_26: @Composable ColumnScope.() -> Unit = {
        Text("No payments yet", style = MaterialTheme.typography.titleMedium)
        Text(
            "Payments recorded in the portal appear here.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    internal val lambda_27: @Composable LazyItemScope.() -> Unit = { DetailCard(content = lambda_26) }
    internal val lambda_28: @Composable LazyItemScope.() -> Unit = {
        Text("Invoice lines", style = MaterialTheme.typography.titleLarge)
    }
    internal val lambda_29: @Composable RowScope.() -> Unit = { Text("Open document") }
    /**
     * Entries may use one another, as lambda_16 and lambda_27 do; each is only read when it is
     * drawn, after the object has loaded.
     */
    internal val lambda_30: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
    }
}
