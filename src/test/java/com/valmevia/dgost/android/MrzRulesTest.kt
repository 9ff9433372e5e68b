/*
 * Unit checks of the check-in rules, without the UI: MrzParser on the three ICAO zone layouts,
 * check digit failures and OCR letter repair, bestMrzCandidate picking the zone out of mixed
 * recognized text, MrzScanConsensus requiring repeated equal reads, the CheckInDraftStore round
 * trip, and guest and stay validation. Robolectric supplies the application context the draft
 * store needs.
 */
package com.valmevia.dgost.android

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules check-in rests on: MRZ parsing and check digits, scan consensus, the local draft and guest validation. */
@RunWith(RobolectricTestRunner::class)
class MrzRulesTest {
    // The specimen zones of ICAO Doc 9303.
    private val td3 = listOf(
        "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
        "L898902C36UTO7408122F1204159ZE184226B<<<<<10",
    )
    private val td2 = listOf(
        "I<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<",
        "D231458907UTO7408122F1204159<<<<<<<6",
    )
    private val td1 = listOf(
        "I<UTOD231458907<<<<<<<<<<<<<<<",
        "7408122F1204159UTO<<<<<<<<<<<6",
        "ERIKSSON<<ANNA<MARIA<<<<<<<<<<",
    )

    @Test
    fun passportZoneIsParsedWithItsCheckDigitsAndFillsAGuest() {
        val result = checkNotNull(MrzParser.parse(td3))
        assertEquals(MrzDocumentFormat.TD3, result.format)
        assertEquals("ERIKSSON", result.surname)
        assertEquals("ANNA MARIA", result.givenNames)
        assertEquals("L898902C3", result.documentNumber)
        assertEquals("UTO", result.nationality)
        // Two-digit years: 74 in the birth date reads as 1974 and 12 in the expiry as 2012.
        assertEquals(LocalDate.of(1974, 8, 12), result.dateOfBirth.date)
        assertEquals(LocalDate.of(2012, 4, 15), result.dateOfExpiry.date)
        // By the 7-3-1 weighting of Doc 9303, L898902C3 (L counts 21, C 12) sums to 316, matching
        // the check digit 6 that follows it.
        assertTrue(result.allChecksValid)
        // The expiry date lies in the past.
        assertTrue(result.isExpired)
        assertEquals(
            CheckInGuestDraft("ANNA MARIA", "ERIKSSON", "1974-08-12", "F", "passport", "L898902C3", "UTO"),
            result.toCheckInGuestDraft(),
        )
    }

    @Test
    fun idCardZonesOfTwoAndThreeLinesAreParsed() {
        listOf(td2 to MrzDocumentFormat.TD2, td1 to MrzDocumentFormat.TD1).forEach { (lines, format) ->
            val result = checkNotNull(MrzParser.parse(lines))
            assertEquals(format, result.format)
            assertEquals("D23145890", result.documentNumber)
            assertEquals("ERIKSSON", result.surname)
            assertEquals("Female", result.sex)
            assertTrue(result.allChecksValid)
            // Both I-type zones give id_card, where the P zone gives passport.
            assertEquals("id_card", result.toCheckInGuestDraft().documentType)
        }
    }

    @Test
    fun aWrongCheckDigitIsReportedAndOcrConfusionsAreRepaired() {
        // A birth date whose check digit does not match.
        val wrong = checkNotNull(MrzParser.parse(listOf(td3[0], td3[1].replaceRange(19, 20, "3"))))
        assertFalse(wrong.dateOfBirth.checkDigitValid)
        assertFalse(wrong.allChecksValid)
        // O for 0 and I for 1 in the dates, 0 for O in the name: read back as the document says.
        val misread = listOf(
            "P<UTOERIKSS0N<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
            "L898902C36UTO74O8I22F12O4159ZE184226B<<<<<10",
        )
        val repaired = checkNotNull(MrzParser.parse(misread))
        assertEquals("ERIKSSON", repaired.surname)
        assertEquals(LocalDate.of(1974, 8, 12), repaired.dateOfBirth.date)
        assertTrue(repaired.allChecksValid)
    }

    @Test
    fun theBestCandidateIsFoundAmongOtherTextAndNeedsTwoMatchingReads() {
        val recognized = listOf(
            "PASSPORT  PASS  PASSEPORT",
            "Surname / Nom ERIKSSON",
            "P<UTOERIKSSON«ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
            "L898902C36UTO7408122F1204159ZE184226B<<<<< 10",
        )
        val best = checkNotNull(bestMrzCandidate(recognized))
        assertTrue(best.allChecksValid)
        assertEquals("ANNA MARIA", best.givenNames)

        // A result is returned only after two equal valid reads.
        val consensus = MrzScanConsensus(requiredMatches = 2)
        val invalid = checkNotNull(MrzParser.parse(listOf(td3[0], td3[1].replaceRange(19, 20, "3"))))
        // The invalid read does not count towards the valid one, so best gives null on its first
        // offer and itself on the second.
        assertNull(consensus.offer(invalid))
        assertNull(consensus.offer(best))
        assertEquals(best, consensus.offer(best))
        assertEquals(2, consensus.bestMatchCount)
    }

    @Test
    fun theLocalDraftRoundTripsAndIsKeptOnlyWithGuestData() {
        val context = RuntimeEnvironment.getApplication()
        val guest = CheckInGuestDraft("Jana", "Horvat", "1986-09-21", "F", "id_card", "IH7730015", "SVN")
        // One filled guest and one empty guest, with the empty one active.
        val draft = StoredCheckInDraft("prop-lipa", "2025-06-01", "2025-06-03", listOf(guest, emptyCheckInGuest()), 1, newCheckInKey(), true)
        CheckInDraftStore.save(context, draft)
        assertEquals(draft, CheckInDraftStore.load(context))
        // With only an empty guest left, load gives null.
        CheckInDraftStore.save(context, draft.copy(guests = listOf(emptyCheckInGuest()), activeGuestIndex = 0))
        assertNull(CheckInDraftStore.load(context))
    }

    @Test
    fun guestsAndTheFormAreValidatedBeforeSaving() {
        val guest = CheckInGuestDraft("Jana", "Horvat", dateInput("19860921"), "F", "passport", "PA1234567".alphaNumericInput(64), "SVN")
        assertNull(validateGuest(guest))
        assertEquals("missing given name, sex.", validateGuest(guest.copy(givenName = " ", sex = "")))
        // A month of 13 counts as a missing birth date, and the two-letter SI as missing
        // citizenship, where SVN passes.
        assertEquals("missing birth date, citizenship.", validateGuest(guest.copy(birthDate = "1986-13-01", citizenshipCode = "SI")))
        assertEquals(null, checkInValidation("prop-lipa", "2025-06-01", "2025-06-03", listOf(guest)))
        // Equal arrival and departure dates are rejected.
        assertEquals("The departure date must be after the arrival date.", checkInValidation("prop-lipa", "2025-06-03", "2025-06-03", listOf(guest)))
    }
}
