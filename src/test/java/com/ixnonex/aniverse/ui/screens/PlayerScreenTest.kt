package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.download.AnimeDownloadTask
import com.ixnonex.aniverse.data.download.DownloadManager
import com.ixnonex.aniverse.data.download.DownloadStatus
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    private var exits = 0
    private var shown by mutableStateOf(true)

    /** Opens episode 1 of a three-episode title on the first direct server; no stream host is reachable. */
    private fun openPlayer(): MainViewModel {
        val vm = MainViewModel(rule.activity.application)
        // A history entry makes the title known to the player without the catalogue.
        vm.recordHistory(Anime(id = 21, title = "Sample Show", cover = "", episodes = 3), 1)
        rule.setContent { if (shown) PlayerScreen(vm, 21, 1, "hd-1-sub") { exits++ } }
        rule.waitUntil(60_000) { rule.onAllNodesWithText("Try Another Server").fetchSemanticsNodes().isNotEmpty() }
        return vm
    }

    // Offline the chosen server yields no stream, so the error panel offers Retry and
    // another server; Go Back leaves, and leaving restores portrait.
    @Test
    fun offlineShowsTheErrorPanelAndRecovers() {
        openPlayer()
        rule.onNodeWithText("Retry").assertExists()
        rule.onNodeWithText("HD-1").assertExists()
        rule.onNodeWithText("Try Another Server").performClick()
        rule.waitUntil(60_000) { rule.onAllNodesWithText("HD-2").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(60_000) { rule.onAllNodesWithText("Go Back").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Go Back").performClick()
        assertEquals(1, exits)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, rule.activity.requestedOrientation)
        shown = false
        rule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rule.activity.requestedOrientation)
    }

    // Picking another episode in the list makes it the current one.
    @Test
    fun episodeListSelectsAnotherEpisode() {
        openPlayer()
        rule.onNodeWithText("Episode 1").assertIsSelected()
        rule.onNodeWithText("Episode 2").performClick()
        rule.onNodeWithText("Episode 2").assertIsSelected()
        rule.onNodeWithText("Episode 1").assertIsNotSelected()
    }

    // An episode's download button opens the options sheet; starting it hands the episode to
    // the download manager, and its failure shows the "Download Failed" dialog.
    @Test
    fun downloadButtonOpensTheSheetAndStartsTheDownload() {
        val vm = openPlayer()
        rule.onNodeWithContentDescription("Download episode 3").performScrollTo().performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Download Episode 3").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Download (720p • SUB)").performScrollTo().performClick()
        rule.waitUntil(30_000) { vm.downloadManager.animeTasks.value.containsKey("21:3") }
        // Offline every server fails, and the failure is reported in the "Download Failed" dialog.
        rule.waitUntil(120_000) { rule.onAllNodesWithText("Download Failed").fetchSemanticsNodes().isNotEmpty() }
        // Once dismissed, it stays away while another episode's download moves on.
        rule.onNodeWithText("Dismiss").performClick()
        @Suppress("UNCHECKED_CAST")
        (DownloadManager::class.java.getDeclaredField("_animeTasks").apply { isAccessible = true }
            .get(vm.downloadManager) as MutableStateFlow<Map<String, AnimeDownloadTask>>)
            .update { it + ("21:2" to it.getValue("21:3").copy(episode = 2, status = DownloadStatus.DOWNLOADING)) }
        rule.waitForIdle()
        rule.onNodeWithText("Download Failed").assertDoesNotExist()
    }
}
