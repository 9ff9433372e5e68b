/*
 * Renders an invoice's header fields as one lazy-list item inside a DetailCard, adding a DetailRow
 * only for each optional field that is non-null, so missing values leave no empty rows.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class InvoiceDetailsItem(
    private val detail: MobileRecordDetail.Invoice
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        DetailCard {
            DetailRow("Document", detail.documentType.replace('_', ' '))
            detail.issueDate?.let { DetailRow("Issue date", it) }
            detail.dueDate?.let { DetailRow("Due date", it) }
            // Amounts get the invoice currency appended, e.g. a netTotal of 100 with currency EUR
            // shows as "100 EUR".
            detail.netTotal?.let { DetailRow("Net", "$it ${detail.currency}") }
            detail.vatTotal?.let { DetailRow("VAT", "$it ${detail.currency}") }
            detail.fiscalState?.let { DetailRow("FURS", it.replace('_', ' ')) }
        }
    }
}
