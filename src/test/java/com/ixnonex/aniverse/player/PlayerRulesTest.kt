/*
 * Covers player helpers with small inputs: when the next-episode callback fires, clearing the
 * auto-skip toast and the double-tap indicator without wiping newer state, JSON round trips of the
 * customization settings, the token check on StreamProxyServer's local URLs, and formatTime's
 * layout. The coroutine helpers run under runTest, whose virtual clock lets advanceUntilIdle skip
 * their delays.
 */
package com.ixnonex.aniverse.player

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    @Test
    fun nextEpisodeFiresOnlyInTheLast1200Ms() {
        // Remaining times of 0 and of 1201 must not fire, while 1 and 1200 must, so the window is
        // 1 through 1200 inclusive.
        val fired = listOf(0L, 1L, 1200L, 1201L).filter { remaining ->
            var called = false
            notifyNextEpisodeIfDue(remaining) { called = true }
            called
        }
        assertEquals(listOf(1L, 1200L), fired)
    }

    @Test
    fun autoSkipToastLeavesANewerMessage() = runTest {
        val toast = mutableStateOf<String?>("Auto-skipped Intro ⚡")
        launch { clearAutoSkipToast("Intro", toast) }
        advanceUntilIdle()
        assertNull(toast.value)

        // The toast now holds a different message, so clearing it for Intro must leave that
        // message alone.
        toast.value = "Resumed from 2:05"
        launch { clearAutoSkipToast("Intro", toast) }
        advanceUntilIdle()
        assertEquals("Resumed from 2:05", toast.value)
    }

    @Test
    fun staleDoubleTapResetKeepsTheNewerIndicator() = runTest {
        val key = mutableIntStateOf(2)
        val side = mutableStateOf<String?>("RIGHT")
        val seconds = mutableIntStateOf(20)
        // Each reset carries the tap key it was started for. The key is already 2, so the reset
        // for 1 is stale and changes nothing, while the reset for 2 clears both side and seconds.
        launch { clearDoubleTapAfterDelay(1, key, side, seconds) }
        advanceUntilIdle()
        assertEquals("RIGHT" to 20, side.value to seconds.intValue)
        launch { clearDoubleTapAfterDelay(2, key, side, seconds) }
        advanceUntilIdle()
        assertEquals(null to 0, side.value to seconds.intValue)
    }

    @Test
    fun customizationSurvivesJsonAndFallsBackOnUnknownNames() {
        val saved = PlayerThemePack.CYBER_TECH.applyTo(CinePlayerCustomizationSettings())
        assertEquals(saved, CinePlayerCustomizationSettings.fromJson(saved.toJson()))

        // An unknown theme pack name falls back to ZENKAI_CLASSIC, and an unknown seekbarStyle
        // falls back to that pack's own style.
        val unknown = CinePlayerCustomizationSettings.fromJson("""{"themePack":"GONE","seekbarStyle":"GONE"}""")
        assertEquals(PlayerThemePack.ZENKAI_CLASSIC, unknown.themePack)
        assertEquals(PlayerThemePack.ZENKAI_CLASSIC.seekbarStyle, unknown.seekbarStyle)
    }

    @Test
    fun localProxyServesOnlyTheUrlsItBuilt() {
        val upstream = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        upstream.createContext("/clip.mp4") { ex ->
            ex.sendResponseHeaders(200, 4)
            ex.responseBody.use { it.write("clip".toByteArray()) }
        }
        upstream.start()
        try {
            // Cutting the built URL at &token= removes the token, and the proxy must then answer
            // that request with 403.
            val built = StreamProxyServer.buildProxyUrl("http://127.0.0.1:${upstream.address.port}/clip.mp4")
            assertEquals("clip", URL(built).readText())
            // Another app or page that knows the port but not the token is refused.
            assertEquals(403, (URL(built.substringBefore("&token=")).openConnection() as HttpURLConnection).responseCode)
        } finally {
            upstream.stop(0)
        }
    }

    @Test
    fun formatTimeShowsHoursOnlyFromOneHour() {
        assertEquals("2:05", formatTime(125_000))
        // 125,000 ms shows as 2:05 with no hour field; 3,725,000 ms is 1 h 2 min 5 s, shown as
        // 1:02:05.
        assertEquals("1:02:05", formatTime(3_725_000))
    }
}
