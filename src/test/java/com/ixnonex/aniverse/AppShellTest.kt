/*
 * Drives the app's top-level App composable with a real MainViewModel under Robolectric, tapping
 * through the splash, the dock, the top bar, the drawer and the back dispatcher, and checking
 * which texts are on screen. Each AppShellTest case builds its own view model through start,
 * sometimes with a launch link, and polls for texts because screens fill in from asynchronous
 * work. The rule chain registers ComponentActivity with the package manager before the compose
 * rule launches it. MainActivityLinkTest instead builds MainActivity itself, advances the main
 * looper by hand and reads texts straight from the compose semantics tree.
 */
package com.ixnonex.aniverse

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.FakeHttp
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.tracker.AniListTrackerClient
import com.ixnonex.aniverse.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.Duration

/** App() as MainActivity shows it, offline. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class AppShellTest {
    /**
     * Not annotated as a rule of its own: it runs only as the inner link of the chain below, so
     * the host activity already exists when it launches.
     */
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The outer rule runs first: it adds ComponentActivity to the package manager, and only then
     * does the compose rule launch it; in the other order the launch would find no such activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls the semantics tree until at least one node shows exactly this text, and fails after 60
     * seconds.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(60_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The optional link is App's launch link; the view model is returned so tests can poll its
     * state directly.
     */
    private fun start(link: String? = null): MainViewModel {
        val vm = MainViewModel(app)
        rule.setContent { App(vm, link) }
        return vm
    }

    // The splash gives way to home with its chrome; the dock and the top bar switch.
    @Test
    fun splashThenHomeTabsAndTopBar() {
        start()
        // Checked right after setContent, before any wait, so it is the splash's logo being
        // asserted.
        rule.onNodeWithContentDescription("ZENKAI Logo").assertExists()
        // Home's "Novels" appearing marks the end of the splash.
        waitForText("Novels")
        rule.onNodeWithText("Manga").performClick()
        waitForText("Search manga, manhwa, manhua...")
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithContentDescription("Search Anime").performClick()
        waitForText("Search anime...")
        // Going back to Home between steps makes each top-bar tap start from home's chrome.
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithContentDescription("Notifications").performClick()
        waitForText("Sign in to see your notifications")
    }

    // The drawer pushes a section; back pops it and leaves home's chrome.
    @Test
    fun drawerOpensSectionAndBackReturns() {
        start()
        waitForText("Novels")
        rule.onNodeWithContentDescription("Open Navigation Menu").performClick()
        rule.onNodeWithText("Offline Downloads").performClick()
        waitForText("No downloads yet")
        // Home's texts must be gone while the section is open, so the section replaced home
        // instead of drawing over it.
        assertTrue(rule.onAllNodesWithText("Novels").fetchSemanticsNodes().isEmpty())
        // Back goes through the activity's dispatcher on the UI thread, the same path a system
        // back takes.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("Novels")
        assertTrue(rule.onAllNodesWithText("No downloads yet").fetchSemanticsNodes().isEmpty())
    }

    // Back from a player opened in the library returns to the library, not to home.
    @Test
    fun backFromAPlayerReturnsToTheScreenThatOpenedIt() {
        // Seeds watch history before start, so the library's History tab has an entry with a
        // Resume button.
        StorageManager(app).recordProgress(Anime(id = 21, title = "Sample Show", cover = "", episodes = 3), 2)
        start()
        waitForText("Novels")
        rule.onNodeWithContentDescription("Open Navigation Menu").performClick()
        rule.onNodeWithText("Watchlist & Library").performClick()
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithContentDescription("Resume").performClick()
        // Waiting for "Library" to vanish confirms the player has replaced the library before back
        // is pressed.
        rule.waitUntil(60_000) { rule.onAllNodesWithText("Library").fetchSemanticsNodes().isEmpty() }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("Library")
    }

    // An app link opens its detail.
    @Test
    fun appLinkOpensDetail() {
        val vm = start("zenkai://anime/21")
        // waitForIdle lets composition settle after the id changes; the assert then checks that it
        // stayed 21.
        rule.waitUntil(60_000) { vm.activeDetailAnimeId == 21 }
        rule.waitForIdle()
        assertEquals(21, vm.activeDetailAnimeId)
    }

    // The AniList sign-in callback link connects the tracker.
    @Test
    fun aniListCallbackLinkConnectsTracker() {
        // Any request whose URL or body contains "Viewer" gets this viewer payload. It is
        // installed into the tracker client's static field before start, so the sign-in's profile
        // fetch reads it.
        FakeHttp("Viewer" to """{"data":{"Viewer":{"id":7,"name":"kai","avatar":{"large":"a.png"}}}}""")
            .installIn(AniListTrackerClient)
        // The access token travels in the link's fragment, after '#'.
        val vm = start("zenkai://anilist-auth#access_token=tok")
        rule.waitUntil(60_000) { vm.aniListAccount?.username == "kai" }
    }

    // A newer release on the update feed is offered, and Later dismisses it.
    @Test
    fun newerReleaseIsOfferedAndDismissed() {
        // From here every https connection in the process goes through this handler: only the
        // GitHub API host answers, with a release payload, and every other host fails with an
        // IOException as if offline. Other protocols return null and keep their default handlers.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = object : URLConnection(u) {
                    override fun connect() {}
                    override fun getInputStream() =
                        if (u.host != "api.github.com") throw java.io.IOException("offline")
                        else ByteArrayInputStream("""{"tag_name":"v9.0.0","name":"Big one","body":"Notes"}""".toByteArray())
                }
            }
        }
        start()
        // The offer shows the release name followed by its tag in parentheses.
        waitForText("Big one (v9.0.0)")
        rule.onNodeWithText("Later").performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Update available").fetchSemanticsNodes().isEmpty() }
    }

    // The drawer's community row opens the official Discord link.
    @Test
    fun drawerCommunityLinkOpensDiscord() {
        start()
        waitForText("Novels")
        rule.onNodeWithContentDescription("Open Navigation Menu").performClick()
        rule.onNodeWithText("JOIN DISCORD").performClick()
        // Robolectric's shadow application records the started activity, so its data URI can be
        // compared with the invite link.
        assertEquals("https://discord.gg/example-invite", shadowOf(app).nextStartedActivity.dataString)
    }
}

/** From MainActivity: a notification's extras, at start and when the app is already running. */
@RunWith(RobolectricTestRunner::class)
class MainActivityLinkTest {
    /** Up to 60 s of the main looper's time in 50 ms steps, however slow the machine. */
    private fun run(until: () -> Boolean) {
        // 1200 steps of 50 ms make up to 60 seconds; the check runs before each step and returns
        // as soon as it holds. The sleep lets work on the real clock go on, while idleFor advances
        // the looper's clock by the same step.
        repeat(1200) {
            if (until()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /**
     * Depth-first search of the view tree for the first compose root; null when there is none.
     */
    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    /**
     * Gathers every Text value of the node and its descendants in pre-order, from the unmerged
     * tree so that texts inside merged nodes are counted one by one.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    @Test
    fun notificationExtrasAndNewIntentsOpenTheirScreens() {
        // The "route" extra is what a notification puts on the intent that launches the activity.
        val start = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("route", "notifications")
        val controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        val root = composeRoot(controller.get().window.decorView)!!
        // run gives up silently after its timeout, so the assert below repeats the check and fails
        // if the text never came.
        run { "Sign in to see your notifications" in texts(root.semanticsOwner.unmergedRootSemanticsNode) }
        assertTrue("Sign in to see your notifications" in texts(root.semanticsOwner.unmergedRootSemanticsNode))

        // newIntent hands the link to the already running activity instead of creating a new one.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zenkai://manga/one-piece")))
        // A provider on the same activity returns the activity's existing MainViewModel, the one
        // that received the link.
        val vm = ViewModelProvider(controller.get())[MainViewModel::class.java]
        run { vm.activeDetailMangaId == "one-piece" }
        assertEquals("one-piece", vm.activeDetailMangaId)
    }
}
