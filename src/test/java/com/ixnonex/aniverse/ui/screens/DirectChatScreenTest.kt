/*
 * Runs DirectChatScreen and PublicProfileScreen against a LocalSupabase back end that answers REST
 * calls by method and path, then checks both the screens and the requests they send. The signed-in
 * user is u1 and the other side is u2, so the direct channel is dm_u1_u2. The messages include one
 * of u1's own and one from u2 that carries an anime recommendation tag. Navigation callbacks
 * record into seen, and waits idle the main looper in 200 ms steps until a condition holds or 30 s
 * pass.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.notifications.LocalSupabase
import com.ixnonex.aniverse.viewmodel.MainViewModel
import java.time.Duration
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

/** Direct chat, who's online and recent partners, public profiles and the owner's role tools. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class DirectChatScreenTest {
    val rule = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    private val app = RuntimeEnvironment.getApplication()
    private val messages = """[
        {"id":"m2","user_id":"u1","channel":"dm_u1_u2","message":"mine to delete","created_at":"2024-01-03T10:00:00+00:00"},
        {"id":"m1","user_id":"u2","channel":"dm_u1_u2","message":"[ANIME_REC|21|Naruto|https://img/n.jpg|8|TV] watch it","created_at":"2024-01-02T10:00:00+00:00"}]"""
    private val watchlist = """[{"anime_id":5,"title":"Bleach","status":"watching"},{"anime_id":6,"title":"Monster","status":"completed"}]"""
    private lateinit var backEnd: LocalSupabase
    private lateinit var vm: MainViewModel
    private val seen = mutableListOf<String>()

    @Before
    fun setUp() {
        // Checked in order by prefix: GETs on the four named tables return the data above, any
        // other GET returns an empty list, and any other method gets 201 with an empty body.
        backEnd = LocalSupabase { call ->
            when {
                call.startsWith("GET /rest/v1/community_messages") -> 200 to messages
                call.startsWith("GET /rest/v1/profiles") -> 200 to """[{"id":"u2","username":"neo","display_name":"Neo","is_online":true}]"""
                call.startsWith("GET /rest/v1/watchlist") -> 200 to watchlist
                call.startsWith("GET /rest/v1/watch_history") -> 200 to """[{"anime_id":7,"title":"Mushishi","last_episode":3}]"""
                call.startsWith("GET") -> 200 to "[]"
                else -> 201 to ""
            }
        }
        vm = MainViewModel(app)
        // Lets the view model's start-up work run before the signed-in state is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Both the auth state and the profile carry u1, so message m2 counts as the user's own.
        vm.authState = AuthState.LoggedIn("u1", "u1@x.y")
        vm.userProfile = vm.userProfile.copy(id = "u1")
    }

    @After
    fun tearDown() = backEnd.close()

    private fun waitFor(condition: () -> Boolean) =
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); condition() }

    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The callbacks, in order, are back, open profile and open anime; the last two record into
     * seen.
     */
    private fun chat() = rule.setContent {
        DirectChatScreen("u2", vm, {}, { seen += "profile:$it" }, { seen += "anime:$it" })
    }

    private fun profile(owner: Boolean = false) {
        // The owner role is set on the profile before the screen is shown.
        if (owner) vm.userProfile = vm.userProfile.copy(roles = listOf("OWNER"))
        rule.setContent {
            PublicProfileScreen("u2", vm, {}, { seen += "anime:$it" }, { seen += "manga:$it" }, { seen += "novel:$it" }, { seen += "dm:$it" })
        }
        waitForText("Bleach")
    }

    @Test
    fun directChatReadsSendsDeletesAndOpensLinks() {
        chat()
        waitForText("Naruto")
        rule.onNodeWithText("January 2, 2024").assertExists()
        // The recommendation card opens anime 21 from the tag, and the partner's name opens
        // profile u2.
        rule.onNodeWithText("Naruto").performClick()
        rule.onNodeWithText("Neo").performClick()
        assertEquals(listOf("anime:21", "profile:u2"), seen)

        // Long-pressing u2's message opens its actions; the reply sent afterwards must carry m1 as
        // reply_to_id on the same channel.
        rule.onNodeWithText("watch it").performSemanticsAction(SemanticsActions.OnLongClick)
        waitForText("Reply")
        rule.onNodeWithText("Reply").performClick()
        rule.onNodeWithContentDescription("Cancel reply").assertExists()
        rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("hello")
        rule.onNodeWithContentDescription("Send").performClick()
        waitFor { backEnd.requests.any { it.startsWith("POST /rest/v1/community_messages") && "dm_u1_u2" in it && "\"reply_to_id\":\"m1\"" in it } }

        rule.onNodeWithText("mine to delete").performSemanticsAction(SemanticsActions.OnLongClick)
        waitForText("Delete")
        rule.onNodeWithText("Delete").performClick()
        waitForText("Delete Message")
        // Once the confirm dialog is up, the first node reading Delete is tapped, and the back end
        // must then receive a DELETE for m2.
        rule.onAllNodesWithText("Delete")[0].performClick()
        waitFor { backEnd.has("DELETE /rest/v1/community_messages?id=eq.m2") }
    }

    @Test
    fun partnerShowsOnlineAndUsersAndRecentPartnersLoad() {
        chat()
        waitForText("Online")
        vm.searchSocialUsers("ne")
        // Both loads read the profiles answer, so the only partner is u2.
        vm.loadRecentDmPartners()
        waitFor { vm.socialUserSearchResults.isNotEmpty() && vm.recentDmPartners.isNotEmpty() }
        assertEquals("u2", vm.recentDmPartners.single().id)
        // A blank query clears the results without waiting for the back end.
        vm.searchSocialUsers(" ")
        assertEquals(emptyList<Any>(), vm.socialUserSearchResults)
    }

    @Test
    fun publicProfileFiltersWatchlistAndOpensItemsAndChat() {
        profile()
        rule.onNodeWithText("Monster").assertExists()
        // Filtering to Completed keeps the entry with id 6 and hides the watching one.
        rule.onNodeWithText("Completed").performClick()
        rule.onNodeWithText("Bleach").assertDoesNotExist()
        rule.onNodeWithText("Monster").performClick()
        // History rows read title and episode; this row opens anime 7.
        rule.onNodeWithText("Mushishi • EP 3").performClick()
        rule.onNodeWithText("Chat").performClick()
        assertEquals(listOf("anime:6", "anime:7", "dm:u2"), seen)
        // A user without the owner role sees no role tools.
        rule.onNodeWithText("Promote to Admin").assertDoesNotExist()
    }

    @Test
    fun ownerPromotesAndNotifiesTheUser() {
        profile(owner = true)
        rule.onNodeWithText("Promote to Admin").performClick()
        // Promotion patches the profile with is_admin true and the ADMIN role, then posts a
        // notification naming u2, after which the button offers demotion.
        waitFor { backEnd.requests.any { it.startsWith("PATCH /rest/v1/profiles") && "\"is_admin\":true" in it && "ADMIN" in it } }
        waitFor { backEnd.requests.any { it.startsWith("POST /rest/v1/notifications") && "u2" in it } }
        waitForText("Demote from Admin")
    }
}
