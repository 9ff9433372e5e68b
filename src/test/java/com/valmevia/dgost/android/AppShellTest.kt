package com.valmevia.dgost.android

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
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
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The app shell's parts, each driven through MainActivity against the Stay stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShellTest {
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(StayStandInRule()).around(composeRule)

    @Test
    fun topBarOpensTheDashboardAndBackReturnsHome() {
        // The company name comes from the served data, so its appearance shows the home has loaded
        // before anything is clicked.
        waitForText("Lipa Guest House")
        composeRule.onNodeWithText("Dashboard").performClick()
        // webViewUrl idles the UI first, so the load started by the click is recorded before the
        // URL is read.
        assertEquals("https://portal.example", webViewUrl())
        composeRule.onNodeWithText("Portal view").assertExists()

        // Refresh reloads the current page, so the last loaded URL stays the portal root.
        composeRule.onNodeWithContentDescription("Refresh").performClick()
        assertEquals("https://portal.example", webViewUrl())
        pressBack()
        // The home's COMPANY label shows the back press left the portal; a count of zero means the
        // portal title has left the semantics tree, not just the view.
        composeRule.onNodeWithText("COMPANY", substring = true).assertExists()
        composeRule.onAllNodesWithText("Portal view").assertCountEquals(0)
    }

    @Test
    fun receptionHomeShowsTheLiveCalendarWithBookingDates() {
        val today = LocalDate.now()
        waitForText("Ana Novak")
        // Ana arrived two days ago and is dated by her departure tomorrow; Luka leaves and Eva arrives
        // today; Tom arrives in two days.
        composeRule.onNodeWithText("${today.minusDays(2)} → ${today.plusDays(1)}").assertExists()
        composeRule.onNodeWithText("Tomorrow").assertExists()
        composeRule.onNodeWithText("${today} → ${today.plusDays(3)}").assertExists()
        // Two Today labels: one for Luka's departure and one for Eva's arrival.
        composeRule.onAllNodesWithText("Today").assertCountEquals(2)
        // Dates further out than tomorrow are expected as weekday, day and short month, formatted
        // here with the JVM's default locale.
        composeRule.onNodeWithText(today.plusDays(2).format(DateTimeFormatter.ofPattern("EEE d MMM"))).assertExists()
    }

    @Test
    fun switchingCompanyShowsTheNewCompanyAndItsModules() {
        waitForText("Lipa Guest House")
        // Scrolling the home list to Open reservations brings the check-in entry into composition,
        // so its presence can be asserted.
        scrollTo("Open reservations")
        composeRule.onNodeWithText("Check in with MRZ").assertExists()

        scrollTo("Switch company")
        composeRule.onNodeWithText("Switch company").performClick()
        composeRule.onNodeWithText("Bor Apartments").performClick()
        waitForText("Bor Apartments")
        // Robolectric's toast shadow keeps the text of the latest toast shown.
        assertEquals("Company changed to Bor Apartments.", ShadowToast.getTextOfLatestToast())
        scrollTo("Open reservations")
        // Bor Apartments has no MRZ check-in entry once the home reloads for it.
        composeRule.onAllNodesWithText("Check in with MRZ").assertCountEquals(0)
    }

    @Test
    fun portalOpensActionsKeepsTrustedLinksAndShowsErrors() {
        waitForText("Lipa Guest House")
        scrollTo("Create invoice")
        composeRule.onNodeWithText("Create invoice").performClick()
        // Create invoice opens the finance module's create page in the portal WebView.
        assertEquals("https://portal.example/finance/create", webViewUrl())
        // The module's own actions sit under the top bar.
        composeRule.onNodeWithText("Documents").performClick()
        assertEquals("https://portal.example/finance", webViewUrl())

        // The client is taken from the live WebView and its callbacks are called directly, as the
        // WebView would call them on a navigation.
        val client = webView().webViewClient
        // WebView and its client are only touched on the UI thread.
        composeRule.runOnUiThread {
            // Same host: false lets the WebView load the page itself. Other host: true means the
            // app takes the link, which the next lines find as an ACTION_VIEW intent.
            assertFalse(client.shouldOverrideUrlLoading(webView(), mainFrame("https://portal.example/crm")))
            assertTrue(client.shouldOverrideUrlLoading(webView(), mainFrame("https://elsewhere.example/offer")))
        }
        val external = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://elsewhere.example/offer", external.dataString)

        composeRule.runOnUiThread {
            // A main-frame 503 is expected to replace the page with the app's error screen,
            // showing the reason phrase and the code.
            client.onReceivedHttpError(
                webView(),
                mainFrame("https://portal.example/finance"),
                WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", mapOf("X-Request-Id" to "req-42"), null),
            )
        }
        composeRule.onNodeWithText("Could not reach dGost").assertExists()
        composeRule.onNodeWithText("Service Unavailable (code 503)", substring = true).assertExists()
        // Retry clears the error and loads the failed page again, so the last URL is the finance
        // page.
        composeRule.onNodeWithText("Retry").performClick()
        composeRule.onAllNodesWithText("Could not reach dGost").assertCountEquals(0)
        assertEquals("https://portal.example/finance", webViewUrl())
    }

    @Test
    fun settingsAreKeptWhenTheActivityIsRecreated() {
        waitForText("Lipa Guest House")
        composeRule.onNodeWithText("Settings").performClick()
        composeRule.onNodeWithText("Slovenia").assertIsSelected()
        composeRule.onNodeWithText("Large (130%)").performClick()
        scrollTo("Ask for a comment")
        composeRule.onNodeWithText("Ask for a comment").performClick()

        // recreate destroys the activity and builds a new one, as on a configuration change; the
        // asserts that follow read the new instance.
        composeRule.activityRule.scenario.recreate()
        composeRule.waitForIdle()
        // Large (130%) is expected to set the WebView's text zoom to 130.
        assertEquals(130, webView().settings.textZoom)
        composeRule.onNodeWithText("Ask for a comment").assertIsOn()
        scrollTo("Large (130%)")
        composeRule.onNodeWithText("Large (130%)").assertIsSelected()
    }

    @Test
    fun updateIsDownloadedVerifiedAndHandedToTheInstaller() {
        // Lets the shadow package manager report that this app may request package installs, which
        // the installer hand-off relies on.
        shadowOf(composeRule.activity.packageManager).setCanRequestPackageInstalls(true)
        waitForText("Lipa Guest House")
        composeRule.onNodeWithText("Settings").performClick()
        // The check that runs on every resume may still be under way.
        scrollTo("App updates")
        waitForText("Check for updates")
        composeRule.onNodeWithText("Check for updates").performClick()
        waitForText("Version 0.2.43 is ready to install.")
        composeRule.onNodeWithText("Install 0.2.43").performClick()
        composeRule.onNodeWithText("Download and install").performClick()
        waitForText("Android installer opened for dGost 0.2.43.")

        val installer = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The downloaded file is expected in the cache's updates folder under this name.
        val apk = File(composeRule.activity.cacheDir, "updates/dgost-68.apk")
        val manifest = java.net.URL("https://primary.example/android/latest.json").readText()
        // The manifest must list the SHA-256 of the bytes actually saved, so a changed or partial
        // file fails this check.
        assertTrue(manifest.contains(sha256(apk.readBytes())))
    }

    @Test
    fun helpOpensOverTheHomeAndCloses() {
        waitForText("Lipa Guest House")
        composeRule.onNodeWithText("Help").performClick()
        composeRule.onNodeWithText("How to use this app").assertExists()
        // The help screen's Back icon closes it and returns to the home beneath.
        composeRule.onNodeWithContentDescription("Back").performClick()
        composeRule.onAllNodesWithText("How to use this app").assertCountEquals(0)
        composeRule.onNodeWithText("COMPANY", substring = true).assertExists()
    }

    @Test
    fun debugReportIsSentWithAndWithoutAComment() {
        // Both reports show the same toast text, so the toast count tells the first from the
        // second.
        val sent = "Sent to the portal.example feedback inbox."
        waitForText("Lipa Guest House")
        composeRule.onNodeWithText("Debug report").performClick()
        // With comments off, the report is sent at once with no dialog.
        waitForToast(sent, count = 1)

        composeRule.onNodeWithText("Settings").performClick()
        scrollTo("Ask for a comment")
        composeRule.onNodeWithText("Ask for a comment").performClick()
        // With the switch turned on, back returns to the home, and the next report opens the
        // comment dialog first.
        pressBack()
        composeRule.onNodeWithText("Debug report").performClick()
        waitForText("Send debug report")
        composeRule.onNodeWithText("Comment").performTextInput("The calendar looks empty.")
        composeRule.onNodeWithText("Send").performClick()
        waitForToast(sent, count = 2)
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun tabletRailNavigatesBetweenScreens() {
        waitForText("Lipa Guest House")
        // On this wide landscape screen the company name shows twice, which only the tablet layout
        // produces.
        composeRule.onAllNodesWithText("Lipa Guest House").assertCountEquals(2)
        composeRule.onNodeWithText("Bookings").performClick()
        composeRule.onNodeWithText("Bookings").assertIsSelected()
        // Bookings replaces the home, so no COMPANY label is left.
        composeRule.onAllNodesWithText("COMPANY", substring = true).assertCountEquals(0)

        // The rail comes first on screen, before the home's own entries.
        composeRule.onAllNodesWithText("Help").onFirst().performClick()
        composeRule.onNodeWithText("How to use this app").assertExists()
        // Overview in the rail leads back to the home.
        composeRule.onNodeWithText("Overview").performClick()
        composeRule.onNodeWithText("COMPANY", substring = true).assertExists()
    }

    /**
     * Back goes through the activity's dispatcher on the UI thread, so the app's registered back
     * callbacks handle it as a real back press.
     */
    private fun pressBack() = composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Polls the semantics tree until a node with exactly this text exists, failing after 15 s.
     */
    private fun waitForText(text: String) = composeRule.waitUntil(15_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    // The main looper runs the app's results only when idled.
    private fun waitForToast(text: String, count: Int) = composeRule.waitUntil(15_000) {
        // Each poll idles the looper, then requires both the toast count and the latest text, so
        // an earlier toast with the same text cannot satisfy a later wait.
        ShadowLooper.idleMainLooper()
        ShadowToast.shownToastCount() == count && ShadowToast.getTextOfLatestToast() == text
    }

    /**
     * Takes the last node with a scroll-to-node action, the front list; performScrollToNode throws
     * when no child matches the text.
     */
    private fun scrollTo(text: String) =
        composeRule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))

    private fun webViewUrl(): String? {
        composeRule.waitForIdle()
        return shadowOf(webView()).lastLoadedUrl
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

    /**
     * A hand-made request shaped like a user-initiated top-level GET, which is what the client's
     * link and error callbacks receive here.
     */
    private fun mainFrame(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * Hex encoding of the digest; %02x formats a negative Byte as unsigned, so -1 becomes "ff" and
     * 10 becomes "0a", giving 64 lowercase characters.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
