package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import android.content.res.Configuration
import android.os.Looper
import android.webkit.WebView
import androidx.core.view.allViews
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.FakeHttp
import com.ixnonex.aniverse.data.aniskip.AniSkipRepository
import com.ixnonex.aniverse.data.discord.DiscordAccountManager
import com.ixnonex.aniverse.data.discord.DiscordRpcService
import com.ixnonex.aniverse.data.subtitles.SubtitleRepository
import com.ixnonex.aniverse.data.subtitles.TranslationService
import com.ixnonex.aniverse.player.PlayerThemePack
import com.ixnonex.aniverse.player.WebAppInterface
import com.ixnonex.aniverse.player.LockScreenAnchor
import com.ixnonex.aniverse.service.ActivePlayerHolder
import com.ixnonex.aniverse.service.PlayerNotificationService
import com.ixnonex.aniverse.util.UserPreferences
import com.ixnonex.aniverse.viewmodel.MainViewModel
import java.io.File
import java.time.Duration
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * Player jobs on a downloaded episode: a minute of silent PCM in video.mp4, which ExoPlayer
 * plays under Robolectric without a decoder (no video frames, so nothing is drawn); auto-play next on a server's embed page.
 */
abstract class PlayerJobRules(protected val rule: AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>) {
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    protected var shown by mutableStateOf(true)
    protected val anime = Anime(id = 21, title = "Sample Show", cover = "", episodes = 3, idMal = 5)
    protected val player get() = ActivePlayerHolder.player!!

    private fun download(episode: Int) {
        val dir = File(rule.activity.filesDir, "downloads/anime/21/$episode").apply { mkdirs() }
        val pcm = 8000 * 2 * 60
        val wav = ByteBuffer.allocate(44 + pcm).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm)
        File(dir, "video.mp4").writeBytes(wav.array())
    }

    protected fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A view model holding the title as the detail screen leaves it (with its MAL id), without the catalogue. */
    protected fun viewModel() = MainViewModel(rule.activity.application).also { vm ->
        @Suppress("UNCHECKED_CAST")
        (MainViewModel::class.java.getDeclaredField("selected\$delegate").apply { isAccessible = true }
            .get(vm) as androidx.compose.runtime.MutableState<Anime?>).value = anime
    }

    /** Opens episode 1, waits until it plays, pauses it and shows the controls. */
    protected fun openPlayer(setUp: (MainViewModel) -> Unit = {}): MainViewModel {
        download(1)
        val vm = viewModel()
        // Silent PCM plays faster than real time here, so the next episode would follow at once.
        vm.isAutoPlayNext = false
        setUp(vm)
        rule.setContent { if (shown) PlayerScreen(vm, 21, 1, "hd-1-sub") { } }
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); (ActivePlayerHolder.player?.duration ?: 0L) > 0L }
        rule.runOnIdle { player.pause(); player.seekTo(0) }
        if (rule.onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isEmpty()) tapVideo(0.5f)
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isNotEmpty() }
        return vm
    }

    /** Taps (twice for a double tap) the video box at a fraction of its width. */
    protected fun tapVideo(xFraction: Float, double: Boolean = false) = rule.onRoot().performTouchInput {
        val at = Offset(width * xFraction, width * 9f / 16f * 0.65f)
        if (double) doubleClick(at) else click(at)
    }
}

// Effects run on the main thread, so a load that resumes from an IO thread never composes there
// (where the player would be read off its thread); the main looper's clock is moved on for the player.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest : PlayerJobRules(createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())) {

    // Double taps on the right and left of the video seek 10 s forward and back.
    @Test
    fun doubleTapSeeksTenSeconds() {
        openPlayer()
        rule.runOnIdle { player.seekTo(20_000) }
        tapVideo(0.85f, double = true)
        rule.runOnIdle { assertEquals(30_000.0, player.currentPosition.toDouble(), 500.0) }
        Thread.sleep(400)
        tapVideo(0.15f, double = true)
        rule.runOnIdle { assertEquals(20_000.0, player.currentPosition.toDouble(), 500.0) }
    }

    // The lock hides the controls and ignores taps; dragging it saves its place.
    @Test
    fun lockHidesControlsAndItsDragIsSaved() {
        val vm = openPlayer()
        rule.onNodeWithContentDescription("Lock controls").performClick()
        rule.onNodeWithContentDescription("Settings").assertDoesNotExist()
        rule.runOnIdle { player.seekTo(20_000) }
        tapVideo(0.85f, double = true)
        rule.runOnIdle { assertEquals(20_000.0, player.currentPosition.toDouble(), 500.0) }
        rule.onNodeWithContentDescription("Unlock controls").performTouchInput { swipe(center, center + Offset(200f, 100f)) }
        rule.runOnIdle { assertEquals(LockScreenAnchor.CUSTOM_FREEHAND, vm.storage.getCinePlayerCustomization().placement.lockAnchor) }
    }

    // The PiP button takes the activity into picture-in-picture, where the controls rest.
    @Test
    fun pictureInPictureHidesTheControls() {
        openPlayer()
        rule.onNodeWithContentDescription("Picture in Picture").performClick()
        assertTrue(rule.activity.isInPictureInPictureMode)
        rule.runOnIdle { rule.activity.onPictureInPictureModeChanged(true, Configuration()) }
        rule.onNodeWithContentDescription("Settings").assertDoesNotExist()
        rule.onNodeWithContentDescription("Lock controls").assertDoesNotExist()
    }

    // The settings list the stream's tracks with the one playing checked; picking one saves it.
    @Test
    fun settingsListTheTracksAndSaveTheChoice() {
        openPlayer()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("✓ Audio 1").performClick()
        rule.waitUntil(30_000) { runBlocking { UserPreferences.getAudioLanguageSync(rule.activity) } == "und" }
    }

    // With auto-skip on, AniSkip's opening is skipped and the toast says so.
    @Test
    fun introIsAutoSkipped() {
        FakeHttp("api.aniskip.com" to """{"found":true,"results":[{"interval":{"startTime":0,"endTime":12},"skipType":"op"}]}""")
            .installIn(AniSkipRepository)
        openPlayer { it.isAutoSkipIntroOutro = true }
        waitForText("Auto-skipped Intro ⚡")
        rule.runOnIdle { assertTrue(player.currentPosition >= 12_000) }
    }

    // Auto-play next on "Play Embed": the server's page shows, and its video's last second starts the next episode's page.
    @Test
    fun embedPageEndStartsTheNext() {
        val vm = viewModel().apply { isPlayEmbed = true; isAutoPlayNext = true }
        rule.setContent { PlayerScreen(vm, 21, 1, "megaplay-sub") { } }
        fun page() = (rule.activity.window.decorView.rootView.allViews.firstOrNull { it is WebView } as WebView?)
            ?.let { shadowOf(it) }
        rule.waitUntil(30_000) { page()?.lastLoadedUrl?.contains("/mal/5/1/") == true }
        (page()!!.getJavascriptInterface("Android") as WebAppInterface).onTimeUpdate(1439.5, 1440.0)
        rule.waitUntil(30_000) { page()?.lastLoadedUrl?.contains("/mal/5/2/") == true }
    }

    // A saved position resumes with a toast; leaving saves the position reached and the history.
    @Test
    fun resumesAndSavesProgressOnLeaving() {
        val vm = openPlayer { it.recordHistory(anime, 1, 30_000, 60_000) }
        waitForText("Resumed from 0:30")
        rule.runOnIdle { player.seekTo(42_000) }
        shown = false
        rule.waitForIdle()
        assertEquals(42_000.0, vm.getSavedPosition(21, 1).toDouble(), 1000.0)
        assertEquals(42_000.0, vm.history.single { it.animeId == 21 }.positionMs.toDouble(), 1000.0)
    }

    // Picking another episode stops the one playing, so its position isn't saved as the new episode's.
    @Test
    fun anotherEpisodeDoesNotTakeThePlayingOnesPosition() {
        val vm = openPlayer()
        rule.runOnIdle { player.seekTo(42_000) }
        rule.onNodeWithText("Episode 2").performClick()
        rule.waitForIdle()
        shown = false
        rule.waitForIdle()
        assertEquals(0L, vm.getSavedPosition(21, 2))
    }

    // The notification service gets the player while it is up and is told to detach on leaving.
    @Test
    fun backgroundServiceGetsAndDetachesThePlayer() {
        openPlayer()
        val app = shadowOf(rule.activity.application)
        assertEquals(PlayerNotificationService::class.java.name, app.nextStartedService.component?.className)
        shown = false
        rule.waitForIdle()
        assertNull(ActivePlayerHolder.player)
        assertEquals("com.ixnonex.aniverse.action.DETACH_PLAYER", app.nextStartedService.action)
    }

    // With a Discord token linked, playing sends the "watching" presence to Discord's gateway.
    @Test
    fun playingSendsDiscordPresence() {
        val gateway = FakeHttp().installIn(DiscordRpcService)
        DiscordAccountManager.init(rule.activity)
        DiscordAccountManager.setUserToken("user-token-0123456789abcdef")
        openPlayer()
        rule.runOnIdle { player.play() }
        rule.waitUntil(30_000) { gateway.urls.any { "gateway.discord.gg" in it } }
    }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Captions searched for S1:E1, the one found downloaded and applied. */
    private fun loadCaptions() {
        FakeHttp(
            "/search/" to """[{"SubDownloadLink":"https://dl.example/ep1.srt","LanguageName":"English","SubFileName":"ep1.srt","IDSubtitleFile":"9"}]""",
            "ep1.srt" to "1\n00:00:00,000 --> 00:00:05,000\nHello there\n\n2\n00:00:10,000 --> 00:00:15,000\nGeneral Kenobi\n"
        ).installIn(SubtitleRepository)
        rule.onNodeWithContentDescription("Captions").performClick()
        rule.onNodeWithText("Search").performClick()
        waitForText("Found 1 captions for S1:E1")
        rule.onNodeWithText("English · ep1.srt").performClick()
        waitForText("General Kenobi")
    }

    // Captions found online are applied (the cue at the position shows) and switched off.
    @Test
    @Config(qualifiers = "h1200dp")
    fun captionsAreFoundAppliedAndToggled() {
        openPlayer()
        loadCaptions()
        // The cue at the position shows with the next position tick.
        rule.waitUntil(30_000) { count("Hello there") == 2 }
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitUntil(30_000) { count("Hello there") == 1 }
    }

    // Translate fetches the coming lines' translations; a dialogue line seeks to its cue; Sync shifts the captions.
    @Test
    @Config(qualifiers = "h1200dp")
    fun dialogueListTranslatesJumpsAndSyncs() {
        FakeHttp("q=Hello" to """[[["Hallo","Hello there"]]]""", "translate_a" to """[[["Hola","General Kenobi"]]]""")
            .installIn(TranslationService)
        openPlayer()
        loadCaptions()
        // Between the two lines no cue is active (its caption goes), so Translate fetches both lines.
        rule.runOnIdle { player.seekTo(6_000) }
        rule.waitUntil(30_000) { count("Hello there") == 1 }
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.waitUntil(30_000) { TranslationService.getCached("General Kenobi", java.util.Locale.getDefault().language) != null }
        rule.onNodeWithText("0:10").performClick()
        rule.runOnIdle { assertEquals(10_000.0, player.currentPosition.toDouble(), 500.0) }
        // Its line and the caption at 0:10 show the translation.
        rule.waitUntil(30_000) { count("Hola") == 2 }
        // Sync on the first line at 0:10 delays the captions by 10 s, so that line's caption shows.
        rule.onAllNodesWithText("Sync")[0].performClick()
        rule.waitUntil(30_000) { count("Hallo") == 2 }
    }
}

// The settings' theme list is scrolled to its pack, which needs the default effect dispatcher.
@RunWith(RobolectricTestRunner::class)
class PlayerThemeTest : PlayerJobRules(createAndroidComposeRule<ComponentActivity>()) {
    // A theme pack picked in the settings restyles the player and is saved.
    @Test
    fun themePackIsSaved() {
        val vm = openPlayer()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Cyber Tech"))
        rule.onNodeWithText("Cyber Tech").performClick()
        rule.waitForIdle()
        assertEquals(PlayerThemePack.CYBER_TECH, vm.storage.getCinePlayerCustomization().themePack)
    }
}
