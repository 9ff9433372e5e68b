package com.valmevia.dgost.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: Robolectric is the host here. It starts the Stay stand-in server from stubs/,
 * signs in the way the portal WebView would, opens MainActivity, prints the texts the first screen shows
 * and saves a picture of it as target/dgost-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class StartDGost {
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(StayStandInRule()).around(composeRule)

    @Test
    fun start() {
        // The home fills in from the stand-in: wait for the company and the live calendar, at most 20 s.
        runCatching {
            // runCatching swallows the timeout. If loading never finishes, the picture and texts
            // are still taken of whatever is showing.
            composeRule.waitUntil(20_000) {
                composeRule.onAllNodesWithText("Loading", substring = true).fetchSemanticsNodes().isEmpty() &&
                    composeRule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
                        .fetchSemanticsNodes().isEmpty()
            }
        }
        val view = composeRule.activity.window.decorView
        // Without coerceAtLeast(1), createBitmap would throw when the decor view has not been laid
        // out and has zero width or height.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val picture = File("target/dgost-start.png")
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The home is one scrolling list: its texts are read from the top, then from the rest of it.
        val texts = LinkedHashSet<String>()
        // The set keeps the order in which texts are first seen. It drops repeats read again after
        // scrolling.
        texts += screenTexts()
        runCatching {
            // If there is no scrollable node or no "Check in with MRZ" text, this throws and only
            // the texts from the top are printed.
            composeRule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Check in with MRZ"))
            texts += screenTexts()
        }
        println("dGost first screen:")
        texts.forEach { println("  $it") }
        println("Picture: ${picture.absolutePath}")
    }

    private fun screenTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            // Blank texts are skipped so that empty labels do not appear in the printed list.
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.text.isNotBlank()) texts += it.text }
            node.children.forEach(::collect)
        }
        // The unmerged tree is read so that texts inside merged nodes such as buttons are listed
        // one by one.
        collect(composeRule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return texts
    }
}
