/*
 * Represents one mobile record's detail as a closed set of three data classes that share an id.
 * Because the interface is sealed, a when over it can be exhaustive without an else, so adding a
 * shape makes each such when fail to compile until it is updated.
 */
package com.valmevia.dgost.android

internal sealed interface MobileRecordDetail {
    val id: String

    /**
     * Dates, totals and currency stay raw strings, and the can flags are stored values rather than
     * derived here.
     */
    data class Reservation(
        override val id: String,
        val reference: String,
        val leadName: String,
        val email: String?,
        val phone: String?,
        val arrivalDate: String,
        val departureDate: String,
        val guestCount: Int,
        val unitCount: Int,
        val lifecycleState: String,
        val stayState: String?,
        val paymentState: String?,
        val source: String?,
        val total: String?,
        val currency: String?,
        val notes: String?,
        val guestServicesUrl: String?,
        val guestServicesConfigured: Boolean,
        val guestServicesRecipientEmail: String?,
        val guestServicesLastSentAt: String?,
        val canAmend: Boolean,
        val canConfirm: Boolean,
        val canCancel: Boolean,
        val webPath: String?
    ) : MobileRecordDetail

    data class Invoice(
        override val id: String,
        val number: String,
        val documentType: String,
        val status: String,
        val issueDate: String?,
        val dueDate: String?,
        val currency: String,
        val netTotal: String?,
        val vatTotal: String?,
        val grossTotal: String?,
        val paid: String?,
        val advances: String?,
        val balanceDue: String?,
        val fiscalState: String?,
        val lines: List<InvoiceLine>,
        val payments: List<InvoicePayment>,
        val documentPath: String?,
        val webPath: String?
    ) : MobileRecordDetail {
        /**
         * Read from payments on each access, so it always matches the list; as a body property it
         * is left out of equals, copy and toString.
         */
        val paymentCount: Int get() = payments.size
    }

    /**
     * guestCount is stored apart from the list and never checked against guests.size.
     */
    data class GuestSubmission(
        override val id: String,
        val status: String,
        val guestCount: Int,
        val arrivalDate: String?,
        val departureDate: String?,
        val email: String?,
        val phone: String?,
        val submittedAt: String?,
        val guests: List<SubmittedGuest>,
        val webPath: String?
    ) : MobileRecordDetail
}
