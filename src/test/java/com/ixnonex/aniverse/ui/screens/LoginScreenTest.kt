/*
 * Drives LoginScreen, CompulsoryUsernameDialog and MainViewModel's sign-in paths against
 * LocalSupabase, which answers auth and profile calls from the table in setUp. Some tests tap the
 * UI; others call the view model's handlers directly and poll its state. setUp creates the backend
 * before the view model and idles the main looper, so init has finished before any test acts. The
 * email token endpoint always rejects, and signUpReply decides whether sign-up returns a session.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.ixnonex.aniverse.data.discord.DiscordAccount
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.notifications.LocalSupabase
import com.ixnonex.aniverse.ui.components.CompulsoryUsernameDialog
import com.ixnonex.aniverse.viewmodel.MainViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    val rule = createComposeRule()

    // The compose rule hosts its content in a ComponentActivity, which the app's manifest lacks.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Default sign-up answer: a user with no tokens. The backend lambda reads this at request
     * time, so a test may replace it before signing up.
     */
    private var signUpReply = """{"id":"u5","aud":"authenticated","role":"authenticated","email":"a@b.c"}"""
    private lateinit var backEnd: LocalSupabase
    private lateinit var vm: MainViewModel

    @Before
    fun setUp() {
        // Checked in order. Any profiles query holding eq.taken finds an existing row, so that
        // username reads as taken, and id=eq.u1 returns the cloud profile neo. Other reads are
        // empty, so other usernames are free and new users have no cloud profile. Writes get 201.
        backEnd = LocalSupabase { call ->
            when {
                call.startsWith("POST /auth/v1/token") -> 400 to """{"error":"invalid_grant","error_description":"Invalid login credentials"}"""
                call.startsWith("POST /auth/v1/signup") -> 200 to signUpReply
                call.startsWith("GET /rest/v1/profiles") && "eq.taken" in call -> 200 to """[{"id":"x","username":"taken"}]"""
                call.startsWith("GET /rest/v1/profiles") && "id=eq.u1" in call -> 200 to """[{"id":"u1","username":"neo","display_name":"Neo","exp":500}]"""
                call.startsWith("GET") -> 200 to "[]"
                else -> 201 to ""
            }
        }
        // Created after the backend so that init's session check goes to it.
        vm = MainViewModel(app)
        // init's session check runs first and leaves the user signed out (without a session).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @After
    fun tearDown() = backEnd.close()

    // Also moves the main looper's clock, which the view model's delays wait on.
    private fun waitFor(condition: () -> Boolean) =
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); condition() }

    @Test
    fun emailSignInShowsTheServersErrorAndSignUpSendsTheDisplayName() {
        rule.setContent { LoginScreen(vm, {}, {}) }
        rule.onNodeWithText("Email").performTextInput("a@b.c")
        rule.onNodeWithText("Password").performTextInput("secret1")
        // Requiring a click action picks the button among the nodes showing Sign In.
        rule.onNode(hasText("Sign In") and hasClickAction()).performClick()
        waitFor { vm.authError != null && !vm.authLoading }
        // The server's invalid_grant answer appears as this message, both in the view model and on
        // screen.
        assertEquals("Incorrect email or password. Please try again.", vm.authError)
        rule.onNodeWithText(vm.authError!!).assertExists()

        rule.onNodeWithText("New here? Create an account").performClick()
        rule.onNodeWithText("Display Name").performTextInput("Neo")
        rule.onNodeWithText("Sign Up").performClick()
        // Waits for the sign-up request holding the display name. With the default, session-less
        // reply, authState ends as Error.
        waitFor { backEnd.requests.any { it.startsWith("POST /auth/v1/signup") && "Neo" in it } && !vm.authLoading }
        assert(vm.authState is AuthState.Error)
    }

    @Test
    fun signUpWithASessionKeepsTheDisplayNameAndAsksForAUsername() {
        // This reply carries tokens, so sign-up logs in as u5.
        signUpReply = """{"access_token":"t","token_type":"bearer","expires_in":3600,"refresh_token":"r",
            "user":{"id":"u5","aud":"authenticated","role":"authenticated","email":"a@b.c"}}"""
        vm.signUp("a@b.c", "secret1", "Neo User")
        waitFor { vm.authState == AuthState.LoggedIn("u5", "a@b.c") && !vm.authLoading }
        assertEquals("Neo User", vm.userProfile.displayName)
        // The name given at sign-up becomes the display name, but the username stays empty, so
        // username setup is required.
        assertEquals("", vm.userProfile.username)
        assert(vm.isUsernameSetupRequired)
    }

    @Test
    fun googleSignInWithoutACloudProfileCreatesItAndSignsIn() {
        // Profile reads return [], so no cloud profile exists and one is posted.
        vm.handleGoogleSignInSuccess("g1", "g@x.y", "Gee", "", null)
        waitFor { vm.authState == AuthState.LoggedIn("g1", "g@x.y") && !vm.authLoading }
        assertEquals("Gee", vm.userProfile.displayName)
        assert(backEnd.has("POST /rest/v1/profiles"))
    }

    @Test
    fun discordSignInUsesTheLinkedAccount() {
        vm.handleDiscordSignIn(DiscordAccount("123", "Neo User", "Neo", null, "token"))
        waitFor { vm.authState == AuthState.LoggedIn("discord_123", "neo_user@discord.com") && !vm.authLoading }
        assertEquals("neo_user", vm.userProfile.username)
        assertEquals("Neo", vm.userProfile.displayName)
    }

    @Test
    fun usernameDialogChecksAvailabilityAndSubmits() {
        vm.authState = AuthState.LoggedIn("u1", "u1@x.y")
        vm.isUsernameSetupRequired = true
        var done = false
        rule.setContent { CompulsoryUsernameDialog(vm) { done = true } }
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("taken")
        // The availability check sends the typed name, which matches the backend's eq.taken rule.
        waitFor { rule.onAllNodes(hasText("@taken is already taken")).fetchSemanticsNodes().isNotEmpty() }
        field.performTextClearance()
        // @Neo_1 is checked as neo_1, with the @ dropped and the letters lowercased.
        field.performTextInput("@Neo_1")
        waitFor { rule.onAllNodes(hasText("@neo_1 is available")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Save Username").performClick()
        // done is set by the dialog's completion callback after saving.
        waitFor { done }
        assertFalse(vm.isUsernameSetupRequired)
        assertEquals("neo_1", vm.userProfile.username)
    }

    @Test
    fun signOutFromTheLoginScreenClearsTheSession() {
        vm.authState = AuthState.LoggedIn("u1", "u1@x.y")
        vm.userProfile = vm.userProfile.copy(id = "u1", username = "neo")
        rule.setContent { LoginScreen(vm, {}, {}) }
        rule.onNodeWithText("Sign Out").performClick()
        // Sign-out clears the profile id as well as the auth state.
        waitFor { vm.authState == AuthState.LoggedOut }
        assertNull(vm.userProfile.id)
    }

    @Test
    fun cloudProfileIsAppliedToTheLocalProfile() = runBlocking {
        assertEquals(AuthState.LoggedOut, vm.authState)
        vm.loadCloudProfile("u1")
        assertEquals("neo", vm.userProfile.username)
        assertEquals("u1", vm.cloudProfile?.id)
    }
}
