package com.valmevia.dgost.android

/**
 * Each label is the text shown to the user for that state.
 */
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
