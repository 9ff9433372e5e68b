/*
 * Compose UI tests on MainActivity run the housekeeping board against the Stay server: moving a
 * task through its states, commenting, marking a room, and opening the breakfast scanner. Plain
 * checks cover board parsing and which barcode formats count as passes. RuleChain puts
 * StayStandInRule outside the compose rule, so the server is seeded and signed in before the
 * activity launches. The helpers scroll the first vertical list to a node before touching it,
 * because lazy lists compose only the rows near the screen. waitForText polls for up to ten
 * seconds for text that appears after network calls.
 */
package com.valmevia.dgost.android

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.google.mlkit.vision.barcode.common.Barcode
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
// A common phone size: the default Robolectric screen is shorter than one task card.
@Config(qualifiers = "w411dp-h891dp")
class ServiceBoardTest {
    /**
     * This is wrapped by the chain below rather than registered on its own, so the activity starts
     * only after the server is ready.
     */
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(StayStandInRule()).around(composeRule)

    @Test
    fun staffMovesTaskCommentsAndMarksRoomOnTheServiceBoard() {
        openServiceBoard()
        tap("Garden Annex")
        // The property's tasks appear only after the property is selected.
        waitForText("Pre-arrival check")

        // An open task offers "In progress" (the server's "assigned" is not offered).
        tap("In progress")
        // Each step is confirmed by a message, and the button for the next step replaces the one
        // just used.
        waitForText("Task is now in progress.")
        waitForText("Mark done")
        tap("Mark done")
        waitForText("Task is now completed.")
        // The card's status label now reads completed.
        scrollTo(hasText("completed"))

        tap("Add comment")
        // The comment field must be the only node with a text-input action, since onNode fails
        // when several match.
        composeRule.onNode(hasSetTextAction()).performTextInput("Keys are at reception.")
        tap("Send comment")
        waitForText("Comment added.")
        // The new comment shows on the card, not only in the confirmation.
        waitForText("Keys are at reception.")

        // G1 starts clean: inspected, dirty or out of service are offered.
        tap("Inspected")
        waitForText("Room is now inspected.")
        // The room's readiness label now reads inspected.
        scrollTo(hasText("inspected"))
    }

    @Test
    fun breakfastScannerOpensFromTheBoardAndAttendanceLowersTheRemainingQuantity() {
        openServiceBoard()
        tap("Scan breakfast pass")
        // The scanner asks for the camera; the person allows it.
        composeRule.waitForIdle()
        val request = shadowOf(composeRule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The grant is recorded in the shadow first, then the result is delivered by hand on the
        // UI thread, standing in for the system dialog.
        shadowOf(composeRule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        composeRule.runOnUiThread {
            composeRule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // No camera under Robolectric: the scanner reports it in its own status line.
        waitForText("Could not start the camera on this device.", scroll = false)
        tapIcon("Back")
        waitForText("Staff Tasks", scroll = false)

        // Attendance goes through the API directly because no camera can read a code under
        // Robolectric.
        val api = ServiceTasksApi()
        val pass = runBlocking { api.lookupBreakfast("BF-LIPA-1001") }
        check(pass is BreakfastResult.Ready)
        // The seeded pass starts with 2 remaining; recording 1 below leaves 1 attended and 1
        // remaining.
        assertEquals(2, pass.pass.remainingQuantity)
        val recorded = runBlocking { api.recordBreakfast("BF-LIPA-1001", pass.pass.serviceDate, 1, "test-breakfast-1") }
        check(recorded is BreakfastResult.Ready)
        assertEquals(1, recorded.pass.attendedQuantity)
        assertEquals(1, recorded.pass.remainingQuantity)
    }

    @Test
    fun boardParsingKeepsTheShapesTheScreenRelies() {
        val api = ServiceTasksApi()
        val board = api.parse(
            JSONObject(
                """{"data":{"properties":[{"id":"p1","name":"One"}],"tasks":[{"id":"t1","unit":{"code":"R1","name":"Double"},
                "source":"guest_order","allowed_transitions":["assigned","","in_progress"],"comments":[{"id":"c1","body":"Hi"}]}],
                "rooms":[{"unit_id":"u1","departure_today":""}],"report_period":{"from":"2025-01-01"}}}"""
            )
        )
        val task = board.tasks.single()
        // Defaults fill what the card shows; blank transitions are dropped before the card filters "assigned".
        assertEquals(listOf("other", "Task", "open", "R1 · Double"), listOf(task.area, task.title, task.status, task.unit))
        // The blank "" is removed and the order is kept.
        assertEquals(listOf("assigned", "in_progress"), task.allowedTransitions)
        // The guest_order source sets guestOrder.
        assertTrue(task.guestOrder)
        // A comment without an author is shown as Staff.
        assertEquals("Staff", task.comments.single().author)
        val room = board.rooms.single()
        // A missing code and readiness default to Room and clean.
        assertEquals(listOf("Room", "clean"), listOf(room.code, room.readiness))
        // An empty departure_today string reads as false.
        assertFalse(room.departureToday)
        // Management and breakfast scanning stay hidden unless granted; a bare root reads the same.
        assertFalse(board.canManage || board.canScanBreakfast)
        assertEquals(board.reportFrom, api.parse(JSONObject("""{"report_period":{"from":"2025-01-01"}}""")).reportFrom)
        // A task without an id makes the whole board unreadable.
        assertTrue(runCatching { api.parse(JSONObject("""{"tasks":[{"title":"No id"}]}""")) }.isFailure)
    }

    @Test
    fun breakfastPassesAreReadFromCommonSymbologiesOnly() {
        assertTrue(isBreakfastPassBarcode(Barcode.FORMAT_QR_CODE))
        assertTrue(isBreakfastPassBarcode(Barcode.FORMAT_CODE_128))
        assertTrue(isBreakfastPassBarcode(Barcode.FORMAT_PDF417))
        assertFalse(isBreakfastPassBarcode(Barcode.FORMAT_UNKNOWN))
    }

    /**
     * The test waits for the home tile, opens it, then waits for a seeded task title so the board
     * has loaded.
     */
    private fun openServiceBoard() {
        waitForText("Housekeeping & service")
        tap("Housekeeping & service")
        waitForText("Departure clean")
    }

    /**
     * Only nodes that can scroll to an index and have a vertical range qualify, so horizontal rows
     * are skipped; the call throws when no such list exists, which waitForText counts as not yet.
     */
    private fun scrollTo(matcher: SemanticsMatcher) {
        composeRule.onAllNodes(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .onFirst().performScrollToNode(matcher)
    }

    private fun tap(text: String) {
        scrollTo(hasText(text))
        // Several nodes can share a label, such as a button and a status, so the first one is
        // clicked.
        composeRule.onAllNodes(hasText(text)).onFirst().performClick()
    }

    private fun tapIcon(description: String) {
        composeRule.onNode(hasContentDescription(description)).performClick()
    }

    private fun waitForText(text: String, scroll: Boolean = true) {
        // Both conditions are retried together until they hold or ten seconds pass, and a failed
        // scroll only counts as not yet.
        composeRule.waitUntil(10_000) {
            (!scroll || runCatching { scrollTo(hasText(text)) }.isSuccess) &&
                composeRule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
