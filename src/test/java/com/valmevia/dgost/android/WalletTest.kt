/*
 * Compose UI tests on MainActivity take the wallet from opening to a reviewed withdrawal, starting
 * from the Stay server's seeded balance of 245.60 EUR. They also check that a bad amount or an
 * empty IBAN keeps the review button disabled. Plain tests fix walletAmountError and WalletMoney:
 * server amounts need a dot and at most two decimals, user input takes a comma or a dot, and cents
 * are formatted back with two decimals. The helpers scroll the first vertical list to a node
 * before using it, since lazy rows exist only once they are on screen.
 */
package com.valmevia.dgost.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(StayStandInRule()).around(composeRule)

    @Test
    fun walletShowsBalanceAndActivityAndTakesAReviewedWithdrawal() {
        openWallet()
        // Every withdrawal carries a 1.50 EUR fee.
        shown("Withdrawal fee 1.50 EUR")
        shown("Commission LIPA-1001")
        shown("100.00 EUR")

        // The amount is typed as 20 and shown back as 20.00 in the review.
        shown("Amount (EUR)").performTextInput("20")
        shown("Review withdrawal").performClick()
        composeRule.onNodeWithText("Amount 20.00 EUR").assertExists()
        composeRule.onNodeWithText("Fee 1.50 EUR").assertExists()
        // 20.00 minus the 1.50 fee leaves 18.50 to transfer.
        composeRule.onNodeWithText("Transfer 18.50 EUR").assertExists()
        composeRule.onNodeWithText("Confirm withdrawal").performClick()

        // The wallet reloads after the request: the balance drops by the amount and the withdrawal
        // is listed with the transfer the review showed.
        waitFor("Withdrawal of 20.00 EUR requested.")
        // 245.60 - 20.00 = 225.60: the fee comes out of the amount, not the balance.
        waitFor("225.60 EUR")
        shown("Fee 1.50 · transfer 18.50 EUR")
    }

    @Test
    fun amountAboveTheBalanceAndEmptyIbanAreRefused() {
        openWallet()
        // 300 is above the 245.60 balance.
        shown("Amount (EUR)").performTextInput("300")
        shown("The amount is above the available balance of 245.60 EUR.")
        shown("Review withdrawal").assertIsNotEnabled()

        // The field is cleared first because performTextInput adds to the existing text, so typing
        // 20 after 300 would not give 20.
        shown("Amount (EUR)").performTextClearance()
        shown("Amount (EUR)").performTextInput("20")
        shown("Review withdrawal").assertIsEnabled()

        // The IBAN field starts filled from the snapshot, and clearing it alone disables the
        // review.
        shown("IBAN").performTextClearance()
        shown("Enter the IBAN that receives the transfer.")
        shown("Review withdrawal").assertIsNotEnabled()
    }

    @Test
    fun amountRulesFollowBalanceAndFee() {
        // The fields are the display balance, the balance in cents, the currency, another amount
        // string, the fee as text and in cents, the beneficiary, the IBAN, and two empty lists.
        val snapshot = WalletSnapshot(
            "245.60", 24560, "EUR", "3.00", "1.50", 150, "Maja Kranjc", "SI56191000000123438",
            emptyList(), emptyList()
        )
        // An empty field gives no message.
        assertNull(walletAmountError(snapshot, ""))
        // A comma amount equal to the whole balance is allowed.
        assertNull(walletAmountError(snapshot, "245,60"))
        // Three decimals are refused.
        assertEquals("Enter an amount such as 25.00.", walletAmountError(snapshot, "12.345"))
        // An amount equal to the fee is refused: it must be above 1.50.
        assertEquals(
            "The amount must be more than the 1.50 EUR withdrawal fee.",
            walletAmountError(snapshot, "1.50")
        )
    }

    @Test
    fun moneyIsReadAndWrittenInWholeCents() {
        assertEquals(1234L, WalletMoney.serverCents("12.34"))
        // A sign is accepted in server amounts.
        assertEquals(-500L, WalletMoney.serverCents("-5"))
        assertEquals(50L, WalletMoney.serverCents(" 0.50 "))
        // Server amounts accept only a dot.
        assertNull(WalletMoney.serverCents("1,50"))
        assertNull(WalletMoney.serverCents("12.345"))
        assertNull(WalletMoney.serverCents("EUR 5"))

        // 12,5 reads as 12.50: input takes a comma and pads a single decimal.
        assertEquals(1250L, WalletMoney.inputCents("12,5"))
        assertEquals(2000L, WalletMoney.inputCents("20"))
        // Input may not be negative.
        assertNull(WalletMoney.inputCents("-3"))
        assertNull(WalletMoney.inputCents(""))
        assertNull(WalletMoney.inputCents("1.2.3"))

        assertEquals("12.34", WalletMoney.format(1234))
        // Small values keep a leading 0 and two digits.
        assertEquals("0.05", WalletMoney.format(5))
        assertEquals("-1.50", WalletMoney.format(-150))
    }

    /**
     * The test waits for the home tile and then for the seeded balance, so the wallet has loaded
     * before it acts.
     */
    private fun openWallet() {
        waitFor("Balance & withdrawals")
        shown("Balance & withdrawals").performClick()
        waitFor("245.60 EUR")
    }

    /** Waits until the list on screen can scroll to a node with [text] (lists compose only what they show). */
    private fun waitFor(text: String) = composeRule.waitUntil(10_000) { runCatching { shown(text) }.isSuccess }

    /** Scrolls the vertical list on screen (not the action bar above it) to the first node with [text] and returns it. */
    private fun shown(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        composeRule.onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .onFirst().performScrollToNode(hasText(text, substring))
        // performScrollTo brings the node fully into view before it is returned.
        return composeRule.onAllNodes(hasText(text, substring)).onFirst().performScrollTo()
    }
}
