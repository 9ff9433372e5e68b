/*
 * Unit tests check four pure rules behind native records against one fixed day in today: how an
 * invoice's status, type and four amount strings pick a payment state, when an AJPES report may
 * still be sent, how a phone number and message become a WhatsApp link, and where a stay falls
 * relative to a day. No Android or server is involved, so every age and phase result depends only
 * on day offsets from today.
 */
package com.valmevia.dgost.android

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the native records rest on: invoice payment state, AJPES availability, WhatsApp links, booking phases. */
class NativeRulesTest {
    /**
     * The day is fixed rather than taken from the clock, so the two-day AJPES cut-off and the
     * booking phases give the same answer on any run.
     */
    private val today = LocalDate.of(2025, 6, 10)

    @Test
    fun invoicePaymentStateComesFromStatusTypeAndAgreeingAmounts() {
        // Status and document type win over any amounts.
        assertEquals(InvoicePaymentState.Draft, invoicePaymentState("DRAFT", null, "x", null, null, null))
        // The voided status gives Cancelled even though the amounts add up (100 - 0 - 0 = 100) and
        // would otherwise read as unpaid.
        assertEquals(InvoicePaymentState.Cancelled, invoicePaymentState("voided", null, "100", "0", "0", "100"))
        // The credit_note type gives CreditNote whatever the negative -50 total would otherwise
        // mean.
        assertEquals(InvoicePaymentState.CreditNote, invoicePaymentState("issued", "credit_note", "-50", "0", "0", "-50"))
        // Amounts must all be plain decimals that add up: total - paid - advances = balance.
        assertEquals(InvoicePaymentState.Unknown, invoicePaymentState("issued", "invoice", "100", "30", "20", "40"))
        // Exponent notation is refused even though 1e2 equals 100 and the sum would agree.
        assertEquals(InvoicePaymentState.Unknown, invoicePaymentState("issued", "invoice", "1e2", "0", "0", "100"))
        // A missing paid amount is not taken as zero.
        assertEquals(InvoicePaymentState.Unknown, invoicePaymentState("issued", "invoice", "100", null, "0", "100"))
        // A negative paid amount is refused even though 100 - (-10) - 0 = 110 adds up.
        assertEquals(InvoicePaymentState.Unknown, invoicePaymentState("issued", "invoice", "100", "-10", "0", "110"))

        // Amounts compare by value, not text: 100.00 matches 100 - 0 - 0.
        assertEquals(InvoicePaymentState.Unpaid, invoicePaymentState("issued", "invoice", "100", "0", "0", "100.00"))
        // Part was paid (30), so this is PartiallyPaid; when only advances (20) cut the balance,
        // as on the next line, it is PartlyCovered.
        assertEquals(InvoicePaymentState.PartiallyPaid, invoicePaymentState("issued", "invoice", "100", "30", "20", "50"))
        assertEquals(InvoicePaymentState.PartlyCovered, invoicePaymentState("issued", "invoice", "100", "0", "20", "80"))
        // A zero balance reached with a real payment is Paid; on the next line, advances alone
        // give Covered.
        assertEquals(InvoicePaymentState.Paid, invoicePaymentState("issued", "invoice", "100", "80", "20", "0"))
        assertEquals(InvoicePaymentState.Covered, invoicePaymentState("issued", "invoice", "100", "0", "100", "0"))
        // An overpayment gives 100 - 120 - 0 = -20, a negative balance.
        assertEquals(InvoicePaymentState.CreditBalance, invoicePaymentState("issued", "invoice", "100", "120", "0", "-20"))
        // A zero total with a zero balance is NoBalance, not Paid.
        assertEquals(InvoicePaymentState.NoBalance, invoicePaymentState("issued", "invoice", "0", "0", "0", "0"))
    }

    @Test
    fun ajpesReportsAreSentOnceWhileTheArrivalIsRecentAndValidated() {
        // The item's third field holds the stay as "arrival → departure" text two days long, and
        // is null when no date is given.
        fun report(title: String, date: LocalDate?, status: String?) =
            MobileWorkspaceItem("gb-1", title, date?.let { "$it → ${it.plusDays(2)}" }, null, status, null)

        assertEquals(AjpesSubmissionAvailability.Available, ajpesSubmissionAvailability(report("Arrival report", today, "validated"), today))
        assertEquals(
            AjpesSubmissionAvailability.Available,
            ajpesSubmissionAvailability(report("Arrival report", today.minusDays(1), "temporary_failure"), today)
        )
        // Sent wins over age; only arrival reports age out, two days after the arrival.
        assertEquals(AjpesSubmissionAvailability.AlreadySent, ajpesSubmissionAvailability(report("Arrival report", today.minusDays(9), "Queued"), today))
        // An arrival exactly two days back is already too old, so only today and yesterday stay
        // open.
        assertEquals(AjpesSubmissionAvailability.ArrivalTooOld, ajpesSubmissionAvailability(report("Arrival report", today.minusDays(2), "validated"), today))
        // Departure reports have no age limit: one nine days old is still Available.
        assertEquals(AjpesSubmissionAvailability.Available, ajpesSubmissionAvailability(report("Departure report", today.minusDays(9), "validated"), today))
        assertEquals(AjpesSubmissionAvailability.NotReady, ajpesSubmissionAvailability(report("Arrival report", today, "draft"), today))
        assertEquals(AjpesSubmissionAvailability.NotReady, ajpesSubmissionAvailability(report("Arrival report", null, null), today))

        // The present guest's own rule matches: sent or two days past arrival means nothing to send.
        val guest = CheckedInGuest("gb-1", "LIPA-1", "Ana", "${today.minusDays(1)}", "${today.plusDays(1)}", "validated")
        // The fourth and fifth arguments are the arrival and departure as ISO text, and the last
        // is the report state that copy() replaces below.
        assertEquals(true, guest.canSendToAjpes(today))
        // FILED counts as sent, so the report is closed whatever the dates are.
        assertEquals(false, guest.copy(reportState = "FILED").canSendToAjpes(today))
        // This matches ArrivalTooOld above: an arrival two days back cannot be sent.
        assertEquals(false, guest.copy(arrivalDate = "${today.minusDays(2)}").canSendToAjpes(today))
    }

    @Test
    fun whatsAppLinksNeedAnInternationalNumber() {
        // The spaces and the + are dropped, leaving digits only, and the text is form-encoded: a
        // space becomes +, a comma %2C and a newline %0A.
        assertEquals("https://wa.me/38640111222?text=Hi+Ana%2C%0A", whatsAppUrl(" +386 40 111 222", "Hi Ana,\n"))
        // A 00 prefix is read as the international prefix and dropped, and an empty message still
        // yields an empty text parameter.
        assertEquals("https://wa.me/4915123456789?text=", whatsAppUrl("0049 151 2345 6789", ""))
        // A national number with a single leading 0 has no country code, so there is no link.
        assertNull(whatsAppUrl("040 111 222", "Hi"))
        // Seven digits are refused as too short and sixteen, on the next line, as too long; the
        // 11- and 13-digit numbers above pass.
        assertNull(whatsAppUrl("+386 40 11", "Hi"))
        assertNull(whatsAppUrl("+1234567890123456", "Hi"))
    }

    @Test
    fun bookingPhaseCountsTheArrivalDayInAndTheDepartureDayOut() {
        // The last two arguments are the arrival and departure dates, and the date-range text is
        // left null.
        fun stay(arrival: LocalDate?, departure: LocalDate?) =
            MobileWorkspaceItem("r", "Guest", null, null, null, null, arrival, departure)

        // The arrival day counts as present.
        assertEquals(BookingPhase.Present, stay(today, today.plusDays(2)).bookingPhase(today))
        assertEquals(BookingPhase.Upcoming, stay(today.plusDays(1), today.plusDays(3)).bookingPhase(today))
        // The departure day counts as gone.
        assertEquals(BookingPhase.Gone, stay(today.minusDays(3), today).bookingPhase(today))
        // A past departure is enough for Gone even without an arrival.
        assertEquals(BookingPhase.Gone, stay(null, today.minusDays(1)).bookingPhase(today))
        // Without a departure, no phase can be told, even for a past arrival.
        assertEquals(BookingPhase.Unknown, stay(today.minusDays(1), null).bookingPhase(today))
        assertEquals(BookingPhase.Unknown, stay(null, null).bookingPhase(today))
    }
}
