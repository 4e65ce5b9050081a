/*
 * Drives the Discord hub screen and MainViewModel under Robolectric. LocalSupabase answers the
 * app's REST calls from canned JSON, and a FakeHttp answers the Discord invite lookup. setUp
 * builds both fakes before the view model, so everything it loads goes to them, then idles the
 * main looper past init. Each test calls show, optionally with an imported session for user u1,
 * and most then call browse to open the channel view. Checks read the screen, the view model and
 * the request log the backend keeps; sent polls that log while waitFor keeps moving the main
 * looper's clock.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.ixnonex.aniverse.data.FakeHttp
import com.ixnonex.aniverse.data.discord.DiscordRepository
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.SupabaseManager
import com.ixnonex.aniverse.notifications.LocalSupabase
import com.ixnonex.aniverse.viewmodel.MainViewModel
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.auth.user.UserSession
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The 4000dp-tall window lets lazy lists compose far more rows than a phone would, so messages and
 * leaderboard entries can be found without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class DiscordHubScreenTest {
    /**
     * Not annotated as a rule itself: the chain below applies it inside hostComponentActivity, so
     * the host activity is set up before the compose rule launches it.
     */
    val rule = createComposeRule()

    // The compose rule hosts its content in a ComponentActivity, which the app's manifest lacks.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    private val app = RuntimeEnvironment.getApplication()
    /**
     * All three rows are in general. m1 is by u2, not the signed-in u1, and carries one reaction
     * with count 2. m2 and m3 are by u1, so only they count as the user's own. m2's bracketed tag
     * holds the id 21 that tapping its title must open.
     */
    private val messages = """[{"id":"m1","user_id":"u2","channel":"general","message":"hello all","display_name":"Rin","username":"rin","reactions":{"🔥":2}},
        {"id":"m2","user_id":"u1","channel":"general","message":"[ANIME_REC|21|One Piece||8|TV] watch it","display_name":"Me"},
        {"id":"m3","user_id":"u1","channel":"general","message":"my note","display_name":"Me"}]"""
    /**
     * The leaderboard test expects Alpha listed with a 1h label; p1 and p2 are the ids its profile
     * taps report.
     */
    private val rankings = """[{"id":"p1","display_name":"Alpha","time_spent_anime":7200,"weekly_time_spent":3600},
        {"id":"p2","display_name":"Beta","time_spent_anime":100,"weekly_time_spent":60}]"""
    /**
     * Shape of an invite lookup answer; approximate_presence_count 12 is what the first test
     * expects to see as " 12 Online".
     */
    private val guild = """{"guild":{"id":"42","name":"Zenkai Test","icon":null},"approximate_member_count":120,"approximate_presence_count":12}"""
    private lateinit var backEnd: LocalSupabase
    private lateinit var discord: FakeHttp
    private lateinit var vm: MainViewModel
    private val opened = mutableListOf<String>()

    @Before
    fun setUp() {
        // Checked top down, so the profiles query with order= (the leaderboard) must come before
        // the catch-all GET. The message route ignores the channel, so every channel returns the
        // same rows. Every write (POST, PATCH, DELETE) gets 201 with an empty body, so sends,
        // reactions, edits and deletes all succeed.
        backEnd = LocalSupabase { call ->
            when {
                call.startsWith("GET /rest/v1/community_messages") -> 200 to messages
                call.startsWith("GET /rest/v1/profiles") && "order=" in call -> 200 to rankings
                call.startsWith("GET") -> 200 to "[]"
                else -> 201 to ""
            }
        }
        // DiscordRepository's requests go through this fake. Those whose URL holds invites/ get
        // the guild JSON, and urls records each request, which the first test counts.
        discord = FakeHttp("invites/" to guild).installIn(DiscordRepository)
        // Built after both fakes so that its init's requests reach them.
        vm = MainViewModel(app)
        // init's session check runs first and leaves the user signed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @After
    fun tearDown() = backEnd.close()

    /**
     * Signing in imports a session into the shared Supabase client, then sets authState and the
     * profile id to u1; the screen then treats m2 and m3 as the user's own. This all happens
     * before setContent, so the first composition already sees it.
     */
    private fun show(signedIn: Boolean = false) {
        if (signedIn) {
            runBlocking {
                SupabaseManager.client.auth.importSession(
                    UserSession("token", "refresh", expiresIn = 3600, tokenType = "bearer", user = UserInfo(aud = "authenticated", id = "u1"))
                )
            }
            vm.authState = AuthState.LoggedIn("u1", "u1@x.y")
            vm.userProfile = vm.userProfile.copy(id = "u1")
        }
        // Profile taps append the tapped user's id to opened.
        rule.setContent { DiscordHubScreen(onBack = {}, onUserProfileClick = { opened += it }, vm = vm) }
    }

    /**
     * Returns only once the first message is on screen, so callers start with the channel loaded.
     */
    private fun browse() {
        waitForText("Browse Community In-App")
        rule.onNodeWithText("Browse Community In-App").performClick()
        waitForText("hello all")
    }

    /**
     * Waits for a logged request that starts with prefix and contains every part. The list is read
     * under its own lock, since the backend may add to it meanwhile.
     */
    private fun sent(prefix: String, vararg parts: String) =
        waitFor { synchronized(backEnd.requests) { backEnd.requests.any { r -> r.startsWith(prefix) && parts.all { it in r } } } }

    /**
     * Fetching nodes rather than asserting lets a missing text simply keep the poll going.
     */
    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // Also moves the main looper's clock, which the view model's delays wait on.
    private fun waitFor(condition: () -> Boolean) =
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); condition() }

    @Test
    fun hubShowsTheServerRefreshesOpensDiscordAndBrowsesInApp() {
        show()
        waitForText("Zenkai Test")
        rule.onNodeWithText(" 12 Online").assertExists()
        rule.onNodeWithContentDescription("Refresh").performClick()
        // The first load sent one invite request; Refresh must send a second.
        waitFor { discord.urls.size == 2 }
        rule.onNodeWithText("Open in Discord App").performClick()
        // The button starts a VIEW intent, which Robolectric records instead of launching.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        browse()
        rule.onNodeWithContentDescription("Close").performClick()
        waitForText("Zenkai Test")
    }

    @Test
    fun channelShowsMessagesOpensAuthorAndAnimeAndPostsAMentionReply() {
        show(signedIn = true)
        browse()
        rule.onNodeWithText("Rin").performClick()
        assertEquals(listOf("u2"), opened)
        // The title comes from m2's tag, so the tap sets the detail id to 21.
        rule.onNodeWithText("One Piece").performClick()
        assertEquals(21, vm.activeDetailAnimeId)
        // Oldest first: "hello all" (m1) is the last row.
        rule.onAllNodesWithContentDescription("Message actions").onLast().performClick()
        rule.onNodeWithText("Reply").performClick()
        rule.onNodeWithText("Message #general").performTextInput("@rin welcome")
        rule.onNodeWithContentDescription("Send").performClick()
        // The reply to m1 names its author by username, so the post must carry reply_to_id m1 and
        // is_mention true along with the typed text.
        sent("POST /rest/v1/community_messages", "\"reply_to_id\":\"m1\"", "\"is_mention\":true", "@rin welcome")
        // Switching channel must request the anime channel's rows.
        rule.onNodeWithText("anime").performClick()
        sent("GET /rest/v1/community_messages", "channel=eq.anime")
    }

    @Test
    fun tappingAReactionTogglesItForTheSignedInUser() {
        show(signedIn = true)
        browse()
        // The fixture lists no reaction from u1, so the tap raises the count from 2 to 3 and posts
        // the reaction for m1.
        rule.onNodeWithText("🔥 2").performClick()
        waitForText("🔥 3")
        sent("POST /rest/v1/community_reactions", "m1", "🔥")
    }

    @Test
    fun longPressOnOwnMessageEditsAndDeletesButNotOnOthers() {
        show(signedIn = true)
        browse()
        // m1 belongs to u2, so a long press on it must open no action menu.
        rule.onNodeWithText("hello all").performTouchInput { longClick() }
        rule.onNodeWithText("Message Actions").assertDoesNotExist()
        rule.onNodeWithText("my note").performTouchInput { longClick() }
        rule.onNodeWithText("Edit").performClick()
        // Edit copies the text into the input, so it appears twice; index 1 is taken as the input
        // field.
        waitFor { rule.onAllNodesWithText("my note").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("my note")[1].performTextReplacement("my edited note")
        rule.onNodeWithContentDescription("Send").performClick()
        sent("PATCH /rest/v1/community_messages", "id=eq.m3", "my edited note")
        // Sending clears the input, leaving one copy; the list keeps the fixture's text because
        // the backend's rows never change.
        waitFor { rule.onAllNodesWithText("my note").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("my note").performTouchInput { longClick() }
        rule.onNodeWithText("Delete").performClick()
        sent("DELETE /rest/v1/community_messages", "id=eq.m3")
    }

    @Test
    fun leaderboardSwitchesTimeframeAndOpensAProfile() {
        show()
        waitForText("Alpha")
        rule.onNodeWithText("1h").assertExists()
        // Daily re-queries profiles ordered by daily_time_spent and stores "daily" in the view
        // model.
        rule.onNodeWithText("Daily").performClick()
        sent("GET /rest/v1/profiles", "order=daily_time_spent")
        assertEquals("daily", vm.watchTimeRankingTimeframe)
        rule.onNodeWithText("Alpha").performClick()
        assertEquals(listOf("p1"), opened)
    }
}
