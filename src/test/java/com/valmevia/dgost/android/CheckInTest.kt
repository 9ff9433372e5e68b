package com.valmevia.dgost.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import javax.imageio.ImageIO
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Native check-in, the MRZ scanner and AI document reading, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CheckInTest {
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(StayStandInRule()).around(composeRule)

    @Test
    fun twoGuestsAreCheckedInThroughASavedDraft() {
        val today = LocalDate.now()
        openCheckIn()
        // A discarded draft leaves nothing behind.
        field("Given name").performTextInput("Ana")
        click("Discard draft")
        // Exact matching picks the confirmation's Discard button rather than the Discard draft
        // entry.
        click("Discard", exact = true)
        assertNull(CheckInDraftStore.load(composeRule.activity))
        // Replacement clears whatever the date field shows before writing the ISO date.
        field("Arrival date").performTextReplacement("$today")
        field("Departure date").performTextReplacement("${today.plusDays(2)}")
        fillGuest("Horvat", "19860921", "Female", "PA1234567", "Slovenia · SVN")
        // fillGuest leaves the given name empty, so it is typed here.
        field("Given name").performTextInput("Jana")
        // The next guest opens the scanner; with no camera here the guest is typed in instead.
        click("Scan next guest")
        click("Type the details instead")
        // The scanner step added a second guest, hence guest 2 of 2.
        waitForText("3 · Review guest 2 of 2")
        fillGuest("Kranjc", "19800102", "Male", "PB7654321", "Croatia · HRV")
        scrollTo("Guest 2: missing given name.")
        // Guest 2 still lacks a given name, so the validation note is shown and saving stays
        // disabled until the name is typed.
        composeRule.onNodeWithText("Save check-in to dGost", substring = true).assertIsNotEnabled()
        field("Given name").performTextInput("Marko")
        click("Save draft and exit")

        // Back on the Check-ins list, the check-in opens again on the saved draft.
        openCheckInFromList()
        // The reopened draft lists each guest numbered in entry order with given and family name.
        waitForText("2 · Marko Kranjc")
        composeRule.onNodeWithText("1 · Jana Horvat").assertExists()
        click("Save check-in to dGost")
        waitForText("Check-in saved")
        composeRule.onNodeWithText("2 guests checked in", substring = true).assertExists()
        click("Done")
        openCheckInFromList()
        // After saving, the list shows each checked-in guest with the stay's arrival and departure
        // dates.
        waitForText("Marko Kranjc · $today → ${today.plusDays(2)}")
        composeRule.onNodeWithText("Jana Horvat · $today → ${today.plusDays(2)}").assertExists()
    }

    @Test
    fun scannerShowsItsCameraStateAndReturnsToTheForm() {
        // With the permission granted, the failure shown comes from starting the camera, not from
        // a permission prompt.
        shadowOf(composeRule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openCheckIn()
        click("Scan ID or passport")
        waitForText("Could not start the camera")
        click("Type the details instead")
        waitForText("3 · Review guest 1")
    }

    @Test
    fun tappingASexChipConfirmsASuggestedSex() {
        val today = LocalDate.now()
        // A stored draft with a sex suggested but not yet confirmed; saving it before opening
        // check-in makes the form open on it.
        val guest = emptyCheckInGuest().copy(givenName = "Ana", sex = "F", sexNeedsConfirmation = true)
        CheckInDraftStore.save(composeRule.activity, StoredCheckInDraft("prop-lipa", "$today", "${today.plusDays(1)}", listOf(guest), 0, "key-1"))
        openCheckIn()
        // The label carries the AI marker while confirmation is pending; tapping the matching
        // chip, Female for F, clears it.
        waitForText("Sex * · AI suggestion", exact = true)
        click("Female", exact = true)
        waitForText("Sex *", exact = true)
        composeRule.onAllNodesWithText("Low-confidence suggestion", substring = true).assertCountEquals(0)
    }

    @Test
    fun aiReadingAsksForConsentOnceAndFillsTheGuestFromAPhoto() {
        val photo = File(composeRule.activity.cacheDir, "guest-id.jpg")
        // A blank 64×40 JPEG in the cache; the expected fields do not depend on what the image
        // shows.
        ImageIO.write(BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        openCheckIn()
        click("Read one or more IDs with dGost AI")
        click("I ask each guest")
        click("Choose image")
        val activity = shadowOf(composeRule.activity)
        // The picker was started for a result, so it is answered by hand with the photo's file
        // URI, on the UI thread, as the system picker would.
        val picker = activity.nextStartedActivityForResult
        composeRule.runOnUiThread {
            activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        waitForText("JANA")
        composeRule.onNodeWithText("HORVAT").assertExists()
        composeRule.onNodeWithText("IH7730015").assertExists()

        // Consent was given once; the next reading goes straight to the photo choice.
        click("Read one or more IDs with dGost AI")
        composeRule.onNodeWithText("Document photo").assertExists()
        composeRule.onAllNodesWithText("Guest consent for dGost AI").assertCountEquals(0)
    }

    /**
     * Waits for the home entry, opens it and waits for the first step.
     */
    private fun openCheckIn() {
        waitForText("Check in with MRZ")
        click("Check in with MRZ")
        waitForText("1 · Stay", exact = true)
    }

    private fun openCheckInFromList() {
        // The list entry reads either Add new check-in or Open draft; matching both lets this
        // helper work before and after a draft is saved.
        val entry = hasText("Add new check-in", substring = true) or hasText("Open draft", substring = true)
        composeRule.waitUntil(15_000) { composeRule.onAllNodes(entry).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNode(entry).performClick()
        waitForText("1 · Stay", exact = true)
    }

    private fun fillGuest(familyName: String, birthDate: String, sex: String, documentNumber: String, country: String) {
        field("Family name").performTextInput(familyName)
        field("Birth date").performTextInput(birthDate)
        click(sex, exact = true)
        field("Document number").performTextInput(documentNumber)
        click("Choose country")
        // Searches by the country name before " ·", so "Slovenia · SVN" searches "Slovenia", then
        // clicks the full entry.
        composeRule.onNode(hasSetTextAction() and hasText("Search country")).performTextInput(country.substringBefore(" ·"))
        click(country, exact = true)
    }

    /**
     * Scrolls the label into view first, then matches the editable node that carries the label
     * text.
     */
    private fun field(label: String): SemanticsNodeInteraction {
        scrollTo(label)
        return composeRule.onNode(hasSetTextAction() and hasText(label))
    }

    private fun click(text: String, exact: Boolean = false) {
        waitForText(text, exact)
        val node = composeRule.onNodeWithText(text, substring = !exact)
        // A failed scroll is ignored, since a node outside any scrollable list cannot be scrolled
        // to but can still be clicked.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Waits for the text, scrolling the front list towards it while it is not composed yet. */
    private fun waitForText(text: String, exact: Boolean = false) = composeRule.waitUntil(15_000) {
        val shown = { composeRule.onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls only when the text is not yet found, then checks again within the same poll.
        shown() || run {
            scrollTo(text)
            shown()
        }
    }

    private fun scrollTo(text: String) {
        val lists = composeRule.onAllNodes(hasScrollToNodeAction())
        // Does nothing without a scrollable node, and a failed scroll is ignored so waitForText
        // can keep polling.
        if (lists.fetchSemanticsNodes().isNotEmpty()) {
            runCatching { lists.onLast().performScrollToNode(hasText(text, substring = true)) }
        }
    }
}
