/*
 * Renders the portal action for an invoice: a full-width button that passes the invoice's web path
 * to onOpenPortal. Below it sits a short note saying that payment changes go through the portal.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class InvoicePortalButtonItem(
    private val onOpenPortal: (String) -> Unit,
    private val detail: MobileRecordDetail.Invoice,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // When webPath is null the callback gets the fixed path "/finance", so a click always
        // yields a path. The label is NativeMobileDetailLabels.markPaidLabel, passed directly as
        // the button content.
        Button(
            onClick = { onOpenPortal(detail.webPath ?: "/finance") },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            content = NativeMobileDetailLabels.markPaidLabel,
        )
        // The muted colour and small type mark this as secondary text, and the top padding keeps
        // it clear of the button above.
        Text(
            "Payment changes use the shared portal ledger. Email-payment matching is not yet available through dGost\'s mobile API.",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
