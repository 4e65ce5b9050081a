/*
 * Runs BrowseScreen and AiringScreen against a real MainViewModel whose repository talks to
 * FakeHttp, and checks both the GraphQL variables sent and what is shown. Every AniList request
 * gets the same page: two browse titles, plus two airing entries one hour and three days ahead. A
 * test can pass extra routes ahead of that one, such as an empty second page or TMDB answers. The
 * view model's coroutines run on Robolectric's paused main looper and compose frames run on the
 * test clock, so each wait goes through settle, which advances both until a condition holds.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.ixnonex.aniverse.data.FakeHttp
import com.ixnonex.aniverse.viewmodel.MainViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BrowseAiringTest {
    val rule = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    /**
     * In seconds, like airingAt; the airing test multiplies back to milliseconds to build its day
     * headers.
     */
    private val now = System.currentTimeMillis() / 1000

    /**
     * A minimal AniList media object whose english title becomes the shown title, so id 1 reads
     * "Alpha".
     */
    private fun media(id: Int, title: String) =
        """{"id":$id,"title":{"english":"$title"},"coverImage":{"large":""},"genres":[]}"""

    // One AniList answer serves both the browse list (Page.media) and the schedule (Page.airingSchedules).
    private val page = """{"data":{"Page":{"media":[${media(1, "Alpha")},${media(2, "Beta")}],"airingSchedules":[
        {"episode":3,"airingAt":${now + 3600},"media":${media(11, "Gamma")}},
        {"episode":7,"airingAt":${now + 3 * 86400},"media":${media(12, "Delta")}}]}}}"""

    private lateinit var http: FakeHttp

    private fun model(vararg first: Pair<String, String>): MainViewModel {
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        // Any routes the test passes go ahead of the AniList route; the result is kept in http so
        // later checks can read the request bodies.
        http = FakeHttp(*first, "graphql.anilist.co" to page).installIn(vm.repo)
        // The home and airing loads started by the view model are awaited first, so later request
        // counts and browse lists start from a settled state.
        settle { !vm.homeLoading && !vm.airingLoading }
        return vm
    }

    private fun settle(cond: () -> Boolean) {
        // At most 400 rounds of 50 ms of looper time and 50 ms of frame time, about 20 s of
        // virtual time, with a short real sleep each round for work on other threads.
        repeat(400) {
            if (cond()) return
            // The looper runs the view model's coroutines; the compose clock runs frames and effects.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
        // The failure message lists the variables of every request so far, showing what the screen
        // actually sent.
        fail("timed out; requests: " + vars().joinToString())
    }

    /** The GraphQL variables of every AniList request so far, from [from] on. */
    private fun vars(from: Int = 0) = synchronized(http.requests) { http.requestBodies.drop(from) }
        .filter { it.isNotEmpty() }.map { JSONObject(it).getJSONObject("variables") }

    private fun browse(vm: MainViewModel) {
        rule.setContent { BrowseScreen(model = vm, onBack = null, onAnimeClick = {}) }
        settle { vm.browse.isNotEmpty() && !vm.browseLoading }
    }

    /**
     * Opens a chip's menu by its label and taps one option; the sort chip is found by its current
     * label, "Popular".
     */
    private fun pick(chip: String, option: String) {
        rule.onNodeWithText(chip).performClick()
        rule.onNodeWithText(option).performClick()
    }

    @Test
    fun searchSendsTheTextAndFilters() {
        val vm = model()
        browse(vm)
        rule.onNode(hasSetTextAction()).performTextInput("naruto")
        pick("Genre", "Action")
        pick("Format", "MOVIE")
        pick("Popular", "Top Rated")
        rule.onNodeWithText("Search").performClick()
        // The text, all three filters and page 1 must arrive together in one request; sort is then
        // looked for as plain text in the raw body, as sort:SCORE_DESC, not among the variables.
        settle {
            vars().any {
                it.optString("search") == "naruto" && it.optString("genre") == "Action" &&
                    it.optString("format") == "MOVIE" && it.optInt("page") == 1
            }
        }
        assertTrue(http.requestBodies.any { "sort:SCORE_DESC" in it })
        assertEquals(listOf("Alpha", "Beta"), vm.browse.take(2).map { it.title })
    }

    @Test
    fun resetFiltersSearchesWithoutThem() {
        val vm = model()
        browse(vm)
        pick("Genre", "Action")
        // Picking a genre sends a search by itself, so that search is awaited before the reset.
        settle { vars().any { it.optString("genre") == "Action" } }
        settle { !vm.browseLoading }
        // Requests made up to here are skipped, so the genre request cannot satisfy the reset
        // check.
        val before = http.requestBodies.size
        rule.onNodeWithText("Reset Filters").performScrollTo().performClick()
        // Reset must send page 1 with neither a genre nor a search variable.
        settle { vars(before).any { it.optInt("page") == 1 && !it.has("genre") && !it.has("search") } }
        // The genre chip shows its plain label again.
        rule.onNodeWithText("Genre").assertExists()
    }

    @Test
    fun reachingTheEndLoadsTheNextPageWithTheSameSearch() {
        val vm = model()
        browse(vm)
        rule.onNode(hasSetTextAction()).performTextInput("bleach")
        rule.onNodeWithText("Search").performClick()
        // Page 2 with the same text is requested without another tap, and FakeHttp answers it with
        // the same two titles, so the list holds them twice in order.
        settle { vars().any { it.optString("search") == "bleach" && it.optInt("page") == 2 } }
        settle { !vm.browseLoading }
        assertEquals(listOf("Alpha", "Beta", "Alpha", "Beta"), vm.browse.take(4).map { it.title })
    }

    @Test
    fun anEmptyPageEndsThePaging() {
        // Any body containing "page":2, gets an empty media list.
        val vm = model("\"page\":2," to """{"data":{"Page":{"media":[]}}}""")
        browse(vm)
        settle { vm.browsePage == 2 && !vm.browseLoading }
        // Frames go on with the two results and the end in view; no third page is asked for.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); rule.mainClock.advanceTimeBy(50) }
        assertEquals(2, vm.browsePage)
        // Exactly one page-2 request means the empty answer was not asked for again.
        assertEquals(1, vars().count { it.optInt("page") == 2 })
    }

    @Test
    fun tmdbSourceListsAMovie() {
        // TMDB search returns one movie, and the mapping service maps TMDB id 129 to AniList id
        // 199; the browse entry must take 2001 from release_date and 199 as its id.
        val vm = model("search/movie?query=spirited&include_adult=false&page=1" to
            """{"results":[{"id":129,"title":"Spirited Away","original_title":"Sen to Chihiro","release_date":"2001-07-20","poster_path":"/p.jpg"}]}""",
            "animap.id/api/map/tmdb/129" to """{"anilist_id":[199]}""")
        browse(vm)
        pick("Source", "TMDB")
        pick("Format", "MOVIE")
        rule.onNode(hasSetTextAction()).performTextInput("spirited")
        rule.onNodeWithText("Search").performClick()
        settle { vm.browse.any { it.title == "Spirited Away" } }
        rule.onNodeWithText("Spirited Away").assertExists()
        assertEquals(2001 to 199, vm.browse.first().let { it.seasonYear to it.id })
    }

    @Test
    fun airingGroupsByDayAndATitleOpensItsDetail() {
        val vm = model()
        // Airing is loaded here directly; both entries must arrive before the screen is shown.
        vm.loadAiring()
        settle { vm.airing.size == 2 && !vm.airingLoading }
        var opened = -1
        rule.setContent { AiringScreen(model = vm, onAnimeClick = { opened = it }) }
        // The expected headers use the same pattern and the default locale; one hour ahead and
        // three days ahead can never fall on the same day.
        val day = SimpleDateFormat("EEEE, MMM d", Locale.getDefault())
        rule.onNodeWithText(day.format(Date((now + 3600) * 1000))).assertExists()
        rule.onNodeWithText(day.format(Date((now + 3 * 86400) * 1000))).assertExists()
        rule.onNodeWithText("Delta").performClick()
        // 12 is the media id of the entry tapped, not its place in the schedule.
        assertEquals(12, opened)
    }
}
