/*
 * Renders one invoice line as a lazy-list item, with the description as its title and a row for
 * each non-null field. Money fields take their currency from the parent invoice detail, because
 * the line carries none of its own.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class InvoiceLineItem(
    private val line: InvoiceLine,
    private val detail: MobileRecordDetail.Invoice,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        DetailCard {
            Text(line.description, style = MaterialTheme.typography.titleMedium)
            line.quantity?.let { DetailRow("Quantity", it) }
            line.unitPrice?.let { DetailRow("Unit price", "$it ${detail.currency}") }
            // The rate gets a percent sign, e.g. 22 shows as "22%".
            line.vatRate?.let { DetailRow("VAT rate", "$it%") }
            line.grossAmount?.let { DetailRow("Gross", "$it ${detail.currency}") }
        }
    }
}
