/*
 * Exercises WatchTogetherScreen under Robolectric, and once DetailScreen, against a LocalSupabase
 * back end whose answers come from four mutable JSON strings. Tests may reassign these strings
 * mid-test. setUp builds the back end and a MainViewModel, runs the main looper, then sets the
 * user id to u1, so rooms hosted by u1 make the test user the host. Assertions check both the
 * composed UI and the back end's request log. Every wait goes through waitFor, which also advances
 * the main looper; view-model work that resumes on that looper only runs while it is advanced.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.FakeHttp
import com.ixnonex.aniverse.data.mapping.AniBridgeResolver
import com.ixnonex.aniverse.data.tmdb.TmdbRepository
import com.ixnonex.aniverse.notifications.LocalSupabase
import com.ixnonex.aniverse.viewmodel.MainViewModel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config

/**
 * The 4000dp-tall screen lets content far down the page be laid out, so it can be found by text
 * without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class WatchTogetherScreenTest {
    /**
     * This rule is not annotated itself because the RuleChain below applies it; annotating both
     * would apply it twice.
     */
    val rule = createComposeRule()

    // The compose rule hosts its content in a ComponentActivity, which the app's manifest lacks.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backEnd: LocalSupabase
    private lateinit var vm: MainViewModel
    /**
     * Taken once, so every room's updated_at and host_last_active, and the stale offset in the
     * cleanup test, share one base time.
     */
    private val now = System.currentTimeMillis()

    // What the local back end answers for the room table and the room chat.
    private var rooms = "[]"
    /**
     * Body answered for PATCH calls; a test sets it to the room as it should read after the
     * change.
     */
    private var patched = "[]"
    /**
     * Body answered for POST calls that create a room.
     */
    private var created = "[]"
    private var chat = "[]"

    /**
     * Builds one room row with room_code "C" + id, so r1 is shown as "Code: Cr1". position_ms is
     * fixed at 60000, which the guest test expects as "Paused at 1:00". members always lists the
     * host and u1.
     */
    private fun room(id: String, host: String, episode: Int = 1, playing: Boolean = true, private: Boolean = false, lastActive: Long = now) =
        """{"id":"$id","name":"Party $id","host_id":"$host","host_name":"Host $host","anime_id":154587,"anime_title":"Frieren",
        "episode":$episode,"is_playing":$playing,"position_ms":60000,"updated_at":$now,"is_private":$private,"room_code":"C$id",
        "host_last_active":$lastActive,"members":[{"user_id":"$host"},{"user_id":"u1"}]}"""

    @Before
    fun setUp() {
        // Branches are tried in order, so the specific prefixes must precede the bare "GET"
        // catch-all. Any other call, such as DELETE or a chat POST, gets 201 with an empty body.
        backEnd = LocalSupabase { call ->
            when {
                // The variable is read on every call, so reassigning rooms changes what the next
                // poll sees.
                call.startsWith("GET /rest/v1/watch_parties") -> 200 to rooms
                call.startsWith("PATCH /rest/v1/watch_parties") -> 200 to patched
                call.startsWith("POST /rest/v1/watch_parties") -> 201 to created
                call.startsWith("GET /rest/v1/community_messages") -> 200 to chat
                call.startsWith("GET") -> 200 to "[]"
                else -> 201 to ""
            }
        }
        FakeHttp().installIn(TmdbRepository)
        vm = MainViewModel(app)
        // Runs two seconds of main-looper time before the id is set, so the id is written after
        // the view model's start-up work on that looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // u1 is a member of every room built by room(), and is the host where room() is given
        // "u1".
        vm.userProfile = vm.userProfile.copy(id = "u1")
    }

    @After
    fun tearDown() = backEnd.close()

    // Also moves the main looper's clock, which the view model's calls resume on.
    private fun waitFor(condition: () -> Boolean) =
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); condition() }

    /**
     * Counts nodes instead of using onNodeWithText, so the wait also passes when several nodes
     * carry the same text.
     */
    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Passes only when one single logged request contains every part. The list is locked while
     * read because the back end may still be appending to it.
     */
    private fun sent(vararg parts: String) = waitFor { synchronized(backEnd.requests) { backEnd.requests.any { r -> parts.all { it in r } } } }

    /**
     * With no room id the lobby is shown; with one the screen opens that room directly.
     */
    private fun show(initialRoom: String? = null) = rule.setContent { WatchTogetherScreen(vm, {}, initialRoom) }

    @Test
    fun lobbyListsPublicRoomsAndJoinsByCardOrCode() {
        // r2 is private, so the lobby must not list it.
        rooms = "[${room("r1", "u2")},${room("r2", "u3", private = true)}]"
        patched = "[${room("r1", "u2")}]"
        show()
        waitForText("Party r1")
        rule.onNodeWithText("Party r2").assertDoesNotExist()
        rule.onNodeWithText("Party r1").performClick()
        waitForText("Code: Cr1")
        assertEquals("r1", vm.activeWatchRoom?.id)
        rule.onNodeWithText("Leave").performClick()
        waitForText("Room code")
        // Typed in lower case; the request on the next check carries CR1, so the code is
        // upper-cased before the lookup. The fake ignores the filter, so the request is the only
        // evidence of that.
        rule.onNodeWithText("Room code").performTextInput("cr1")
        rule.onAllNodesWithText("Join").onFirst().performClick() // the button; each card ends in "Join" too
        sent("GET /rest/v1/watch_parties", "room_code.eq.CR1")
        waitForText("Code: Cr1")
    }

    @Test
    fun aWrongCodeSaysNoRoomWasFound() {
        show()
        rule.onNodeWithText("Room code").performTextInput("nope")
        rule.onAllNodesWithText("Join").onFirst().performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Room not found" }
        assertTrue(vm.activeWatchRoom == null)
    }

    @Test
    fun watchTogetherOnTheDetailCreatesTheRoomAndOpensIt() {
        // The AniList answer for the detail screen's media lookup, installed in the view model's
        // own repository.
        FakeHttp("graphql.anilist.co" to """{"data":{"Media":{"id":16498,"title":{"english":"Attack on Titan"},"coverImage":{"large":"c.jpg"},"episodes":25}}}""")
            .installIn(vm.repo)
        FakeHttp().installIn(AniBridgeResolver)
        vm.trending = listOf(Anime(id = 16498, title = "Attack on Titan", cover = "c.jpg", episodes = 25))
        // The POST answer is room r9 hosted by u1 with the title swapped. rooms is set to the same
        // row, so the screen opening r9 finds it.
        created = "[${room("r9", "u1").replace("\"Frieren\"", "\"Attack on Titan\"")}]"
        rooms = created
        val route = mutableStateOf<String?>(null)
        // route switches the composition from the detail screen to WatchTogetherScreen once
        // onCreated delivers a non-null room, as the app's route table does.
        rule.setContent {
            val r = route.value
            // The detail overlay's call as the route table makes it (AniverseApp.3.kt).
            if (r == null) DetailScreen(vm, 16498, {}, { _, _, _ -> }, onWatchTogether = { anime, episode ->
                vm.createWatchTogetherRoom("${anime.title} Watch Party", anime, episode, onCreated = { room ->
                    if (room != null) {
                        vm.closeAnimeDetail()
                        route.value = "watchtogether:${room.id}"
                    }
                })
            }) else WatchTogetherScreen(vm, {}, r.removePrefix("watchtogether:"))
        }
        rule.runOnIdle { vm.openAnimeDetail(16498) }
        waitForText("Watch Together")
        rule.onNodeWithText("Watch Together").performClick()
        sent("POST /rest/v1/watch_parties", "Attack on Titan Watch Party", "\"anime_id\":16498")
        waitForText("Code: Cr9")
        assertEquals("watchtogether:r9", route.value)
        // The room comes from the POST answer alone; creating it must not also PATCH it.
        assertFalse(backEnd.has("PATCH /rest/v1/watch_parties"))
    }

    @Test
    fun hostPicksTheEpisodeAndPushesPlayPause() {
        rooms = "[${room("r1", "u1", episode = 3)}]"
        // The two bodies differ, so the wait below for episode 2 can only pass once the PATCH
        // answer is applied; polls still return episode 3.
        patched = "[${room("r1", "u1", episode = 2)}]"
        show("r1")
        waitForText("Code: Cr1")
        rule.onNodeWithText("Episode 2").performClick()
        // Picking an episode restarts it playing from position 0.
        sent("PATCH /rest/v1/watch_parties", "\"episode\":2", "\"is_playing\":true", "\"position_ms\":0")
        waitFor { vm.activeWatchRoom?.episode == 2 }
        rule.onNodeWithText("Pause").performClick()
        sent("PATCH /rest/v1/watch_parties", "\"is_playing\":false")
    }

    @Test
    fun guestFollowsTheHostsState() {
        // Hosted by u2, so the test user u1 is a guest.
        rooms = "[${room("r1", "u2")}]"
        show("r1")
        waitForText("Episode 1")
        // Changed mid-test; the next poll carries episode 5, paused at 60000 ms, which is shown as
        // "Paused at 1:00".
        rooms = "[${room("r1", "u2", episode = 5, playing = false)}]"
        waitForText("Paused at 1:00")
        rule.onNodeWithText("Episode 5").assertExists()
        // A guest gets no playback control and never writes the room.
        rule.onNodeWithText("Pause").assertDoesNotExist()
        assertFalse(backEnd.has("PATCH /rest/v1/watch_parties"))
    }

    @Test
    fun roomChatLoadsSendsAndQuickChips() {
        rooms = "[${room("r1", "u2")}]"
        // A room's chat channel is "wt_" plus the room id, the same channel the sent message must
        // carry.
        chat = """[{"id":"m1","user_id":"u2","channel":"wt_r1","message":"hello party","display_name":"Fern"}]"""
        show("r1")
        waitForText("hello party")
        rule.onNodeWithText("Say something...").performTextInput("nice")
        rule.onNodeWithText("Send").performClick()
        sent("POST /rest/v1/community_messages", "\"channel\":\"wt_r1\"", "\"message\":\"nice\"")
        // A quick chip posts its emoji directly, without the text field.
        rule.onNodeWithText("🔥").performClick()
        sent("POST /rest/v1/community_messages", "\"message\":\"🔥\"")
    }

    @Test
    fun hostEndsTheRoomAndStaleRoomsAreCleaned() {
        // r3's host was last active 3_600_000 ms (one hour) before now, while r1's host is active
        // now.
        rooms = "[${room("r1", "u1")},${room("r3", "u3", lastActive = now - 3_600_000L)}]"
        show("r1")
        waitForText("End Room")
        // Checked before End Room is clicked: opening r1 alone deletes the stale r3.
        sent("DELETE /rest/v1/watch_parties?id=eq.r3")
        rule.onNodeWithText("End Room").performClick()
        sent("DELETE /rest/v1/watch_parties?id=eq.r1")
        waitForText("Live Rooms")
        assertTrue(vm.activeWatchRoom == null)
        // The fake still returns r3, so the lobby itself leaves the stale room out.
        rule.onNodeWithText("Party r3").assertDoesNotExist()
    }
}
