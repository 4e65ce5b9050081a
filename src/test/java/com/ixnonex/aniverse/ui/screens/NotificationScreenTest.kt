/*
 * Tests NotificationScreen and handleNotificationUrl under Robolectric. LocalSupabase answers each
 * request by method and path prefix and records it, so tests can check the requests a click
 * produced. setUp builds a MainViewModel and lets its init finish while signed out. show then
 * signs in as u1 and composes the screen, waiting until the screen's own inbox fetch has landed
 * with the expected row count. waitFor drains the main looper on each poll so that posted work
 * runs, and each test checks both the recorded requests and the view model's state.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import android.app.NotificationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixnonex.aniverse.data.supabase.AuthState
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class NotificationScreenTest {
    /**
     * The rule is created here but registered through the chain below, not annotated itself.
     */
    val rule = createComposeRule()

    // The compose rule hosts its content in a ComponentActivity, which the app's manifest lacks.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    private val app = RuntimeEnvironment.getApplication()
    /**
     * n1 is a direct message with a sender, n2 a reward, and n3 an already read row with an action
     * link. It is a var so a test can swap in other rows before calling show.
     */
    private var rows = """[{"id":"n1","user_id":"u1","type":"dm","title":"Hello","message":"hi there","sender_id":"u2","is_read":false},
        {"id":"n2","user_id":"u1","type":"reward","title":"Gift","message":"take it","is_read":false},
        {"id":"n3","user_id":"u1","title":"Link","message":"go","action_url":"zenkai://anime/21","action_label":"Watch","is_read":true}]"""
    private lateinit var backEnd: LocalSupabase
    private lateinit var vm: MainViewModel
    private val pushed = mutableListOf<String>()

    @Before
    fun setUp() {
        // Notification GETs return rows, profile GETs return one user for the admin search, other
        // GETs return an empty list, and every other method gets 201 with no body.
        backEnd = LocalSupabase { call ->
            when {
                call.startsWith("GET /rest/v1/notifications") -> 200 to rows
                call.startsWith("GET /rest/v1/profiles") -> 200 to """[{"id":"u9","username":"neo","display_name":"Neo"}]"""
                call.startsWith("GET") -> 200 to "[]"
                else -> 201 to ""
            }
        }
        // Built directly rather than through viewModel(), so the tests and every setContent share
        // this one instance.
        vm = MainViewModel(app)
        // init's session check runs first and leaves the user signed out; init's inbox load
        // (broadcasts only) ends before a test signs in, so it cannot land after the screen's own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { backEnd.has("GET /rest/v1/notifications") && !vm.isNotificationsLoading }
    }

    @After
    fun tearDown() = backEnd.close()

    /**
     * count is the number of notifications expected after the screen's load. The sign-in and the
     * profile must be set before composing so the screen loads this user's inbox and shows the
     * admin tools when admin is true.
     */
    private fun show(admin: Boolean = false, count: Int = 3) {
        vm.authState = AuthState.LoggedIn("u1", "u1@x.y")
        vm.userProfile = vm.userProfile.copy(id = "u1", isAdmin = admin)
        rule.setContent { NotificationScreen(vm, {}, { pushed += "community" }, { pushed += "dm:$it" }, { pushed += "login" }, { pushed += it }) }
        // The "?or" query marks the screen's own fetch, as distinct from the one init made.
        waitFor { backEnd.has("GET /rest/v1/notifications?or") && !vm.isNotificationsLoading && vm.notifications.size == count }
    }

    /**
     * Waits until any recorded request starts with prefix.
     */
    private fun sent(prefix: String) = waitFor { backEnd.has(prefix) }

    // Runs what is due on the main looper without moving its clock, so the view model's periodic
    // inbox refresh (whose server ignores the marks) stays away.
    private fun waitFor(condition: () -> Boolean) =
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun signedOutAsksToSignIn() {
        // No show call here, so the view model is still signed out from setUp.
        rule.setContent { NotificationScreen(vm, {}, {}, {}, { pushed += "login" }, {}) }
        rule.onNodeWithText("Sign In Now").performClick()
        assertEquals(listOf("login"), pushed)
    }

    @Test
    fun inboxOpensMarksReadFollowsLinksDeletesAndMarksAll() {
        show()
        // Opening the unread n1 sends a PATCH that marks it read.
        rule.onNodeWithText("Hello").performClick()
        sent("PATCH /rest/v1/notifications")
        waitFor { vm.notifications.first { it.id == "n1" }.isRead }
        // The chat target comes from n1's sender_id, giving "dm:u2".
        rule.onNodeWithText("Open Direct Chat").performClick()
        assertEquals("dm:u2", pushed.last())
        // n3's action label "Watch" opens its action_url, which routes as "detail:21".
        rule.onNodeWithText("Watch").performClick()
        assertEquals("detail:21", pushed.last())
        // This is checked with no wait, so the local marks are applied at once.
        rule.onNodeWithContentDescription("Mark all read").performClick()
        assertTrue(vm.notifications.all { it.isRead })
        rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Delete"))[0].performClick()
        sent("DELETE /rest/v1/notifications")
        // Deleting the first row leaves two of the three.
        assertEquals(2, vm.notifications.size)
    }

    @Test
    fun aBroadcastReadDeletedOrClaimedHereStaysNewForOtherAccounts() {
        // These rows carry no user_id, so they are shared rows rather than this user's own.
        rows = """[{"id":"b1","type":"global","title":"News","message":"for all","is_read":false},
            {"id":"b2","type":"global","title":"Sale","message":"for all too","is_read":false},
            {"id":"b3","type":"reward","title":"Gift","message":"for all three","is_read":false}]"""
        show(count = 3)
        // Cleared so that only the requests made by the clicks below are checked.
        backEnd.requests.clear()
        rule.onNodeWithText("News").performClick()
        rule.onNodeWithText("Claim +100 EXP").performClick()
        rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Delete"))[0].performClick() // Sale, still unread
        // A fresh load must keep the local marks: b1 read, b2 gone and b3 read.
        rule.runOnIdle { vm.loadNotifications() }
        waitFor { backEnd.has("GET /rest/v1/notifications") && !vm.isNotificationsLoading }
        // The shared rows stay as they were on the server, which every other account loads.
        assertFalse(backEnd.has("PATCH /rest/v1/notifications") || backEnd.has("DELETE /rest/v1/notifications"))
        assertEquals(listOf("b1" to true, "b3" to true), vm.notifications.map { it.id to it.isRead })
        // The claim is kept here, so this account can't claim the reward again.
        assertTrue(vm.notifications.single { it.id == "b3" }.isClaimed)
    }

    @Test
    fun claimingARewardGivesExpOnce() {
        show()
        // Baseline EXP, so the check below is relative.
        val exp = vm.userProfile.exp
        rule.onNodeWithText("Claim +100 EXP").performClick()
        sent("PATCH /rest/v1/notifications")
        assertEquals(exp + 100, vm.userProfile.exp)
        assertTrue(vm.notifications.first { it.id == "n2" }.isClaimed)
        rule.onNodeWithText("Claimed").assertExists()
    }

    @Test
    fun claimingFromTheDetailsGivesExpOnce() {
        show()
        val exp = vm.userProfile.exp
        rule.onNodeWithText("Gift").performClick()
        // Restricted to the dialog, because the list row shows a button with the same label.
        val inDialog = hasText("Claim +100 EXP") and hasAnyAncestor(isDialog())
        rule.onNode(inDialog).performClick()
        // Once claimed, the dialog no longer offers the claim.
        rule.onAllNodes(inDialog).assertCountEquals(0)
        assertEquals(exp + 100, vm.userProfile.exp)
    }

    @Test
    fun testPushPostsASystemNotification() {
        show()
        rule.onNodeWithContentDescription("Test Push Notification").performClick()
        // Robolectric's notification manager shadow records every posted notification.
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { manager.allNotifications.isNotEmpty() }
    }

    @Test
    fun adminBroadcastsAndSendsDirectToASearchedUser() {
        show(admin = true)
        // The admin form fields are found by their placeholder text.
        rule.onNodeWithText("Title").performTextInput("Event")
        rule.onNodeWithText("Write message details to send directly to recipient's notification tray and app...").performTextInput("Tonight")
        rule.onNodeWithText("Send Broadcast").performClick()
        sent("POST /rest/v1/notifications")
        rule.onNodeWithText("Search user by Username, Display Name or Email...").performTextInput("ne")
        waitFor { vm.adminSearchResults.isNotEmpty() }
        // A search result shows the display name, two spaces, then the @username.
        rule.onNodeWithText("Neo  @neo").performClick()
        // Cleared so the broadcast's earlier POST cannot satisfy the wait below.
        backEnd.requests.clear()
        rule.onNodeWithText("Send Direct Notification").performClick()
        // The direct notification's request must name the chosen recipient, u9.
        waitFor { backEnd.requests.any { it.startsWith("POST /rest/v1/notifications") && "u9" in it } }
    }

    @Test
    fun adminSavesAndTestsTheWelcomeTemplate() {
        show(admin = true)
        // The field is found by the template title it shows, so the typed text ends up in the
        // saved title.
        rule.onNodeWithText("Welcome to Zenkai").performTextInput("Hey! ")
        rule.onNodeWithText("Save Welcome Template").performClick()
        assertTrue(vm.welcomeConfig.title.contains("Hey! "))
        backEnd.requests.clear()
        rule.onNodeWithText("Send Test Welcome Notification").performClick()
        waitFor { backEnd.requests.any { it.startsWith("POST /rest/v1/notifications") && "Hey! " in it } }
    }

    @Test
    fun actionLinksGoToRewardsCommunityChatsAndRoutes() {
        val seen = mutableListOf<String>()
        // Each callback appends to seen with its own prefix, so the list shows which branch
        // handled each URL.
        fun go(url: String) = handleNotificationUrl(app, url, { seen += "route:$it" }, { seen += "community:$it" }, { seen += "dm:$it" }, { seen += "claim" })
        listOf("zenkai://rewards/welcome", "zenkai://community/general", "zenkai://dm/u2", "aniverse://manga/abc", "zenkai://downloads", "zenkai://anime/x").forEach(::go)
        // Six URLs give five entries: the anime link with a non-numeric id triggers no callback,
        // and the other scheme is accepted for manga.
        assertEquals(listOf("claim", "community:general", "dm:u2", "route:manga_detail:abc", "route:downloads"), seen)
    }
}
