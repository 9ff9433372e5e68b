/*
 * Shows the payment-history heading with the invoice's paymentCount in brackets, e.g. a count of 3
 * reads "Payment history (3)".
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Payment-history item for [InvoiceDetailContent]:
 * title
 */
internal class InvoicePaymentHistoryTitleItem(
    private val detail: MobileRecordDetail.Invoice,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The count comes from the invoice detail, not from any list of payments.
        Text(
            "Payment history (${detail.paymentCount})",
            style = MaterialTheme.typography.titleLarge
        )
    }
}
