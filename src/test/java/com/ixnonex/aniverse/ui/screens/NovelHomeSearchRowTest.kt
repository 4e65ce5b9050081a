/*
 * Composes NovelHomeScreen under OttTopBar aligned to the top of a full-size box, then taps the
 * node described "Downloads". taps records which callback fired, so any list but ["downloads"]
 * means the tap went to the bar or matched nothing.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixnonex.aniverse.hostComponentActivity
import com.ixnonex.aniverse.ui.components.OttTopBar
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The novel home's search row lies clear of the top bar the app draws over the tabs, so
// a tap on its Downloads button reaches it, not the bar's notifications button.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class NovelHomeSearchRowTest {
    private val rule = createComposeRule()
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)
    private val taps = mutableListOf<String>()

    /**
     * The home is drawn first, so the bar lies above it; the screen is passed in as a lambda that
     * takes the downloads callback.
     */
    private fun underTopBar(home: @Composable (onDownloads: () -> Unit) -> Unit) {
        rule.setContent {
            Box(Modifier.fillMaxSize()) {
                home { taps += "downloads" }
                OttTopBar(Modifier.align(Alignment.TopCenter), { taps += "menu" }, { taps += "search" }, { taps += "notifications" })
            }
        }
        // onNodeWithContentDescription needs exactly one match, so the bar must not expose a
        // second "Downloads" node.
        rule.onNodeWithContentDescription("Downloads").performClick()
        assertEquals(listOf("downloads"), taps)
    }

    @Test
    fun novelHomeDownloadsButtonIsNotUnderTheTopBar() = underTopBar { NovelHomeScreen(viewModel(), {}, { _, _ -> }, it) }
}
