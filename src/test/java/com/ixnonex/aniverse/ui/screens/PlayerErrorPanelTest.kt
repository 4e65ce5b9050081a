/*
 * Checks that the player's error panel draws its "Try Another Server" label in a colour that
 * stands out from the button behind it. A downloaded episode file of 2048 zero bytes makes
 * playback fail at once, and a history entry makes title 21 known to the view model. Once the
 * label appears and the UI is idle, the whole window is drawn into a bitmap. The brightness of
 * each pixel along the label's midline is then compared: the brightest and darkest must differ by
 * more than 64.
 */
package com.ixnonex.aniverse.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.hostComponentActivity
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The error panel's "Try Another Server" label can be read on its button. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerErrorPanelTest {
    /**
     * StandardTestDispatcher queues the composition's effects on the test's scheduler instead of
     * running them eagerly.
     */
    val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * As the outer rule, hostComponentActivity's setup runs before the compose rule launches its
     * activity, and its teardown runs after.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    @Test
    fun tryAnotherServerLabelShowsOnItsButton() {
        // A downloaded episode no extractor can read: the player fails at once and shows the panel.
        File(rule.activity.filesDir, "downloads/anime/21/1").apply { mkdirs() }.resolve("video.mp4").writeBytes(ByteArray(2048))
        val vm = MainViewModel(rule.activity.application)
        vm.recordHistory(Anime(id = 21, title = "Sample Show", cover = "", episodes = 3), 1)
        rule.setContent { PlayerScreen(vm, 21, 1, "hd-1-sub") { } }
        // Poll for up to 30 s until the label's node exists, since the panel shows only after the
        // player has failed.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Try Another Server").fetchSemanticsNodes().isNotEmpty() }
        // Let layout and drawing settle, so the bounds read next match the pixels drawn.
        rule.waitForIdle()

        // Bounds in window pixels, the same coordinates as the decor view's bitmap drawn below.
        val box = rule.onNodeWithText("Try Another Server").fetchSemanticsNode().boundsInWindow
        val root = rule.activity.window.decorView.rootView
        // GraphicsMode.NATIVE on the class lets this draw produce real pixels under Robolectric.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        val y = box.center.y.toInt()
        // Brightness along the label's middle line: a label of the button's own colour leaves it flat.
        val light = (box.left.toInt() until box.right.toInt()).map { bitmap.getPixel(it, y) }
            .map { (it shr 16 and 0xFF) * 299 / 1000 + (it shr 8 and 0xFF) * 587 / 1000 + (it and 0xFF) * 114 / 1000 }
        // Luma = 0.299 R + 0.587 G + 0.114 B in integer steps. White gives 76 + 149 + 29 = 254 and
        // black gives 0, a spread of 254. A label the same colour as its button gives about 0.
        assertTrue("label brightness ${light.min()}..${light.max()}", light.max() - light.min() > 64)
    }
}
