/*
 * Renders one payment as a card. The title is the amount in the payment's own currency, followed
 * by the received date and the method label. Missing values show fallback text, and a note marks
 * payments that move no money.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Payment-history item for [InvoiceDetailContent]:
 * payment
 */
internal class InvoicePaymentItem(
    private val payment: InvoicePayment
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        DetailCard {
            Text(
                payment.amount?.let { "$it ${payment.currency}" } ?: "Amount not supplied",
                style = MaterialTheme.typography.titleLarge
            )
            
            DetailRow("Received", payment.date ?: "Date not supplied")
            
            DetailRow("Method", invoiceMethodLabel(payment.method))
            
            // Only an explicit false shows the note, so a null movesFunds shows nothing, the same
            // as true.
            if (payment.movesFunds == false)
                Text("Non-cash offset · no money received", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
