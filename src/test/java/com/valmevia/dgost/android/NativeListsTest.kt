package com.valmevia.dgost.android

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The native module lists and the records opened from them, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class NativeListsTest {
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(StayStandInRule()).around(composeRule)

    @Test
    fun eachModuleListIsFilledFromStay() {
        openModule("Stays & availability")
        // The Stays summary counts today's arrivals and departures.
        waitFor("1 arriving and 1 leaving today", substring = true)
        shown("Eva Kos")
        // Each blurb is only on the home, so the test returns there between modules.
        home()
        openModule("Bookings & arrivals")
        shown("Tom Becker")
        shown("In house")
        shown("Arriving")
        home()
        openModule("Guest forms & AJPES")
        shown("Arrival report · Mia Kos")
        home()
        openModule("Documents & FURS")
        shown("540.00 EUR")
        home()
        openModule("Inbox & guest CRM")
        // Conversations have no native record; they open on their portal page.
        shown("Late arrival tonight").performClick()
        composeRule.waitForIdle()
        // waitForIdle lets the navigation run before the WebView's last URL is read.
        assertEquals("https://portal.example/mailbox/conv-5001", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun reservationShowsStayContactWhatsAppAndSharesGuestLinks() {
        val today = LocalDate.now()
        openModule("Bookings & arrivals")
        shown("Ana Novak").performClick()
        waitFor("LIPA-1001")
        shown("${today.minusDays(2)} → ${today.plusDays(1)}")
        shown("ana.novak@mail.example")
        shown("Message on WhatsApp").performClick()
        val whatsApp = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, whatsApp.action)
        // The phone number goes into a wa.me link with the greeting URL-encoded, spaces as +.
        assertTrue(whatsApp.dataString!!.startsWith("https://wa.me/38640111222?text=Hello+Ana+Novak"))

        shown("Share guest page").performClick()
        // Each share opens a chooser; sharedText unwraps it to the text that carries the guest
        // link.
        assertTrue(sharedText().contains("https://portal.example/guest-services/gs-ana-1001"))
        shown("Share breakfast pass").performClick()
        assertTrue(sharedText().contains("https://portal.example/breakfast-pass/gs-ana-1001"))
        shown("Breakfast at 7:00, please.")
    }

    @Test
    fun invoiceShowsPaymentStateLinesAndPayments() {
        openModule("Documents & FURS")
        shown("LIPA-0042").performClick()
        // A partly paid invoice shows this payment state, with 240.00 EUR among its amounts.
        waitFor("Partially paid / settled")
        shown("240.00 EUR")
        shown("Payment history (1)")
        shown("Bank transfer")
        shown("Accommodation, Family room")
        shown("Open document").performClick()
        composeRule.waitForIdle()
        // Open document loads the invoice's PDF route in the portal WebView.
        assertEquals("https://portal.example/finance/invoices/inv-4002/pdf", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun guestFormsAreAcceptedAndRejectedWithANote() {
        openModule("Guest forms & AJPES")
        shown("Eva Kos").performClick()
        waitFor("pending")
        shown("Peter Kos")
        // Approving asks for confirmation first; after Confirm the status reads accepted and the
        // Approve button is gone.
        shown("Approve").performClick()
        composeRule.onNodeWithText("Accept this guest form?").assertExists()
        composeRule.onNodeWithText("Confirm").performClick()
        shown("accepted")
        assertEquals(0, count("Approve"))
        composeRule.onNodeWithContentDescription("Back").performClick()

        shown("Tom Becker").performClick()
        waitFor("pending")
        shown("Note")
        // The note is typed before Reject, so the rejection is sent with it.
        composeRule.onNode(hasSetTextAction() and hasText("Note")).performTextInput("Passport photo is unreadable.")
        shown("Reject").performClick()
        composeRule.onNodeWithText("Reject this guest form?").assertExists()
        composeRule.onNodeWithText("Confirm").performClick()
        shown("rejected")
    }

    @Test
    fun checkedInGuestIsReportedToAjpes() {
        openModule("Guest forms & AJPES")
        shown("Mia Kos")
        shown("Review & send", substring = true).performClick()
        waitFor("AJPES report")
        // Sending also asks for confirmation; the queued message appears first, then the reloaded
        // report.
        shown("Send to AJPES", substring = true).performClick()
        composeRule.onNodeWithText("Send this report to AJPES?").assertExists()
        composeRule.onNodeWithText("Confirm").performClick()
        waitFor("AJPES report is queued", substring = true)
        // The reloaded report reads as sent and no longer offers sending.
        waitFor("This report was sent to AJPES already (queued).")
        assertEquals(0, count("Send to AJPES", substring = true))
    }

    /**
     * Waits for the home's company name, so a module opened right after start finds its blurb.
     */
    private fun openModule(blurb: String) {
        waitFor("Lipa Guest House")
        shown(blurb).performClick()
    }

    private fun home() = composeRule.onNodeWithContentDescription("Home").performClick()

    /**
     * The share goes through a chooser intent; the wrapped intent sits in EXTRA_INTENT, and the
     * shared text in that intent's EXTRA_TEXT.
     */
    private fun sharedText(): String {
        val chooser = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // This getParcelableExtra overload is deprecated from API 33, so its warning is
        // suppressed.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * Counts matching semantics nodes without asserting, so zero is a valid result.
     */
    private fun count(text: String, substring: Boolean = false) =
        composeRule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size

    private fun waitFor(text: String, substring: Boolean = false) =
        composeRule.waitUntil(15_000) { count(text, substring) > 0 }

    /** Scrolls the screen's list to the first node with [text], waiting for it to load, and returns it. */
    private fun shown(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // A clock-based 15-second deadline, checked only after a scroll attempt fails.
        val deadline = System.currentTimeMillis() + 15_000
        while (count(text, substring) == 0) {
            // A successful scroll composes the target, so the loop checks again at once; a failed
            // one, for example while the list is still loading, waits 100 ms.
            val scrolled = runCatching {
                composeRule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text, substring))
            }.isSuccess
            if (!scrolled) {
                check(System.currentTimeMillis() < deadline) { "\"$text\" did not appear" }
                Thread.sleep(100)
            }
        }
        // Several nodes may match; the first is returned.
        return composeRule.onAllNodesWithText(text, substring).onFirst()
    }

    /**
     * Throws a NullPointerException when no WebView is in the tree.
     */
    private fun webView(): WebView = findWebView(composeRule.activity.window.decorView)!!

    /**
     * Depth-first search of the view hierarchy; the first WebView in child order is returned.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
