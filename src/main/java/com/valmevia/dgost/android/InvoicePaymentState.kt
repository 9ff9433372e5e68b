/*
 * Turns an invoice's status, document type and amount strings into one display state with a label,
 * and maps payment method codes to readable text. invoicePaymentState checks status and document
 * type first. It then parses the four amounts through amountOrNull and trusts them only when total
 * minus paid minus advances equals the stated balance. Any unparsable, negative or inconsistent
 * figure gives Unknown.
 */
package com.valmevia.dgost.android

import java.math.BigDecimal

enum class InvoicePaymentState(val label: String) {
    Draft("Draft · not issued"),
    Cancelled("Cancelled"),
    CreditNote("Credit note"),
    Unpaid("Unpaid"),
    PartiallyPaid("Partially paid / settled"),
    PartlyCovered("Partly covered by advances"),
    Paid("Paid / settled"),
    Covered("Covered by advances"),
    NoBalance("No balance due"),
    CreditBalance("Credit balance"),
    Unknown("Payment status unavailable"),
}

fun invoicePaymentState(
    status: String?,
    documentType: String? = null,
    total: String?,
    paid: String?,
    advances: String?,
    balance: String?,
): InvoicePaymentState {
    // Status is matched case-insensitively and wins over the document type, so a cancelled credit
    // note reports Cancelled.
    when (status?.lowercase()) {
        "draft" -> return InvoicePaymentState.Draft
        "cancelled", "canceled", "void", "voided" -> return InvoicePaymentState.Cancelled
    }
    if (documentType == "credit_note") return InvoicePaymentState.CreditNote
    val totalValue = amountOrNull(total) ?: return InvoicePaymentState.Unknown
    val paidValue = amountOrNull(paid) ?: return InvoicePaymentState.Unknown
    val advancesValue = amountOrNull(advances) ?: return InvoicePaymentState.Unknown
    val balanceValue = amountOrNull(balance) ?: return InvoicePaymentState.Unknown
    // Only the balance may be negative; a negative total, paid or advances figure yields Unknown.
    if (totalValue.signum() < 0 || paidValue.signum() < 0 || advancesValue.signum() < 0) {
        return InvoicePaymentState.Unknown
    }
    val expectedBalance = totalValue.subtract(paidValue).subtract(advancesValue)
    // compareTo ignores scale, so a balance of 60.00 matches an expected 60. Example: total 100,
    // paid 40, advances 0 and balance 60 pass this check, while a balance of 50 gives Unknown.
    if (expectedBalance.compareTo(balanceValue) != 0) return InvoicePaymentState.Unknown
    // The order of these checks matters. A zero balance is NoBalance when the total is also zero,
    // and Paid when something was paid (total 100, paid 60, advances 40). It is Covered when only
    // advances cleared it. Total 100, paid 40, balance 60 gives PartiallyPaid.
    return when {
        balanceValue < BigDecimal.ZERO -> InvoicePaymentState.CreditBalance
        balanceValue.signum() == 0 && totalValue.signum() == 0 -> InvoicePaymentState.NoBalance
        balanceValue.signum() == 0 && paidValue.signum() > 0 -> InvoicePaymentState.Paid
        balanceValue.signum() == 0 -> InvoicePaymentState.Covered
        paidValue.signum() > 0 -> InvoicePaymentState.PartiallyPaid
        advancesValue.signum() > 0 -> InvoicePaymentState.PartlyCovered
        else -> InvoicePaymentState.Unpaid
    }
}

private fun amountOrNull(value: String?): BigDecimal? {
    // Accepts only an optional minus, digits and an optional fraction, at most 40 characters long,
    // so "+5", "1e3", ".5" and "1,000" all return null.
    if (value == null || value.length > 40) return null
    if (!Regex("-?[0-9]+(?:\\.[0-9]+)?").matches(value)) return null
    return value.toBigDecimalOrNull()
}

fun invoiceMethodLabel(method: String?) =
    when (method) {
        "cash" -> "Cash"
        "transfer" -> "Bank transfer"
        "card" -> "Card"
        "paypal" -> "PayPal"
        "cod" -> "Cash on delivery"
        "credit_note" -> "Credit note offset"
        "compensation" -> "Compensation"
        "voucher", "tourist_voucher" -> if (method == "voucher") "Gift voucher" else "Tourist voucher"
        // Codes not listed fall through to their raw text with underscores turned into spaces,
        // e.g. "direct_debit" becomes "direct debit".
        null -> "Method not supplied"
        else -> method.replace('_', ' ')
    }
