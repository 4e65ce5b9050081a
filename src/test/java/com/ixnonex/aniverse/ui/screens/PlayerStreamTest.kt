package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.media3.common.MimeTypes
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.extractor.DirectStreamResolver
import com.ixnonex.aniverse.data.extractor.DirectStreamResult
import com.ixnonex.aniverse.service.ActivePlayerHolder
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Streaming on a direct server. Effects run on the main thread, as in the app, where the stream is set after the resolver's IO. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerStreamTest {
    val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    // A direct server's stream comes through the local proxy (/proxy?url=…master.m3u8), whose path
    // names no playlist, so the player is told it is HLS.
    @Test
    fun proxiedPlaylistIsPlayedAsHls() {
        val url = "http://127.0.0.1:8765/proxy?url=https%3A%2F%2Fcdn.example%2Fhls%2Fmaster.m3u8"
        DirectStreamResolver.directStreamCache["hd-1-sub:21:1:sub"] = DirectStreamResult("hd-1-sub", "HD-1", url)
        val vm = MainViewModel(rule.activity.application)
        vm.recordHistory(Anime(id = 21, title = "Sample Show", cover = "", episodes = 3), 1)
        rule.setContent { PlayerScreen(vm, 21, 1, "hd-1-sub") { } }
        rule.waitUntil(30_000) { ActivePlayerHolder.player?.currentMediaItem != null }
        DirectStreamResolver.directStreamCache.clear()
        assertEquals(MimeTypes.APPLICATION_M3U8, ActivePlayerHolder.player!!.currentMediaItem!!.localConfiguration!!.mimeType)
    }
}
