/*
 * Drives HomeScreen through a fresh MainViewModel whose AniList repository and TmdbRepository
 * answer through FakeHttp, so the home feed comes from the canned pages below. show builds the
 * view model, installs the routes, reloads the feed and composes the screen; its callbacks write
 * lines to opened. Tests cover the section headings, the explore grid's paging and the hero pager.
 * They also cover the continue row built from StorageManager history and the fallback to the TMDB
 * backup when AniList fails.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.FakeHttp
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.tmdb.TmdbRepository
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// Home feed through HomeScreen and MainViewModel, AniList and TMDB answering locally.
// A tall screen keeps every section composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h5000dp")
class HomeScreenTest {
    val rule = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    /**
     * Builds an AniList Page answer. page(1 to "Alpha") yields one media entry with id 1, english
     * title Alpha, an empty cover and no genres; page() yields an empty media list.
     */
    private fun page(vararg media: Pair<Int, String>) = media.joinToString(",", """{"data":{"Page":{"media":[""", "]}}}") { (id, title) ->
        """{"id":$id,"title":{"english":"$title"},"coverImage":{"large":""},"genres":[]}"""
    }

    // Every home section gets the first page; the explore grid's next page holds one of its titles
    // and two others, the one after is empty.
    private val feed = arrayOf(
        "\"page\":2," to page(3 to "Gamma", 4 to "Delta", 5 to "Epsilon"),
        "\"page\":3," to page(),
        "graphql.anilist.co" to page(1 to "Alpha", 2 to "Beta", 3 to "Gamma")
    )
    private val opened = mutableListOf<String>()
    /**
     * Set by show; the explore test reads its logged request bodies.
     */
    private lateinit var http: FakeHttp

    private fun show(vararg routes: Pair<String, String>): MainViewModel {
        // The view model's init has already sent its first home load through its own client
        // (viewModelScope starts at once; it fails offline and leaves no titles): the feed is
        // loaded again through the fake.
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        // Routes only this view model's repository. With no routes, every request gets 404.
        http = FakeHttp(*routes).installIn(vm.repo)
        // TmdbRepository gets a fake with no routes, so nothing it sends leaves the test.
        FakeHttp().installIn(TmdbRepository)
        vm.loadHome()
        rule.setContent {
            HomeScreen(
                model = vm,
                onAnimeClick = { opened += "detail $it" },
                onPlayerOpen = { id, ep -> opened += "play $id $ep" },
                onMangaReaderOpen = { m, c -> opened += "manga $m $c" },
                onNovelReaderOpen = { s, c -> opened += "novel $s $c" }
            )
        }
        return vm
    }

    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(30_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Substring match, so a text inside a longer label or message also counts.
     */
    private fun waitForText(text: String) = waitFor(hasText(text, substring = true))

    @Test
    fun feedShowsEverySectionAndOpensATitle() {
        show(*feed)
        waitForText("Romance & Slice of Life")
        listOf("Top 10 Today", "Popular Series", "Critically Acclaimed", "Action & High Adrenaline", "Fantasy & Magic",
            "New Releases", "Upcoming Shows", "Sci-Fi & Cyberpunk").forEach { rule.onNodeWithText(it).assertExists() }
        // Beta appears in several sections, so the first node is tapped; it opens detail 2.
        rule.onAllNodesWithText("Beta")[0].performClick()
        assertEquals(listOf("detail 2"), opened)
    }

    @Test
    fun exploreGridKeepsItsTitlesAndAppendsTheNextTrendingPage() {
        val vm = show(*feed)
        waitForText("Delta")
        rule.onNodeWithText("Discover & Explore").assertExists()
        // Page 1 gives 1, 2, 3 and page 2 gives 3, 4, 5. The grid holds 1 to 5, so the repeated id
        // 3 is kept only once.
        assertEquals(listOf(1, 2, 3, 4, 5), vm.homeExplore.map { it.id })
        // The next page was requested with trending sort and page 2.
        assertTrue(http.requestBodies.any { "sort:TRENDING_DESC" in it && "\"page\":2," in it })
    }

    @Test
    fun heroOpensOrPlaysTheFeaturedTitleAndAddsItToMyList() {
        val vm = show(*feed)
        // Clickable nodes inside a node that can page right, which are the hero carousel's cards.
        val card = hasClickAction() and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsActions.PageRight))
        waitFor(card)
        // The pager also composes the neighbouring cards; the centred one opens its title. The
        // clock stops so the carousel stays where it is.
        rule.mainClock.autoAdvance = false
        // The root's horizontal centre; the card whose centre lies nearest to it is the one on
        // show.
        val mid = rule.onRoot().fetchSemanticsNode().size.width / 2f
        val cards = rule.onAllNodes(card).fetchSemanticsNodes()
        val centred = cards.indices.minBy { abs(cards[it].boundsInRoot.center.x - mid) }
        // A card's content description is its title, which the map turns back into the fixture id.
        val id = mapOf("Alpha" to 1, "Beta" to 2, "Gamma" to 3).getValue(cards[centred].config[SemanticsProperties.ContentDescription].single())
        rule.onAllNodes(card)[centred].performClick()
        // After the detail callback, Watch Now plays episode 1 of the same title and MY LIST adds
        // it to the watchlist.
        rule.onNodeWithText("Watch Now").performClick()
        rule.onNodeWithText("MY LIST").performClick()
        assertEquals(listOf("detail $id", "play $id 1"), opened)
        assertTrue(vm.isInWatchlist(id))
    }

    @Test
    fun continueRowResumesAnimeMangaAndNovel() {
        // History is written before show, so the new view model reads it: anime 9 at episode 4,
        // manga m1 at chapter c9, and novel solo at chapter slug solo-chapter-2.
        val storage = StorageManager(RuntimeEnvironment.getApplication())
        storage.recordProgress(Anime(id = 9, title = "Naruto", cover = ""), 4)
        storage.recordMangaProgress("m1", "Berserk", chapterId = "c9", chapterNumber = "9")
        storage.recordNovelProgress("solo", "Solo Tale", lastChapterSlug = "solo-chapter-2", lastChapterTitle = "Two")
        show(*feed)
        waitForText("Naruto")
        listOf("Naruto", "Berserk", "Solo Tale").forEach { rule.onNodeWithText(it).performClick() }
        assertEquals(listOf("play 9 4", "manga m1 c9", "novel solo solo-chapter-2"), opened)
    }

    @Test
    fun removingFromTheContinueRowDropsTheHistoryEntry() {
        val app = RuntimeEnvironment.getApplication()
        StorageManager(app).recordProgress(Anime(id = 9, title = "Naruto", cover = ""), 4)
        val vm = show(*feed)
        waitForText("Naruto")
        rule.onNodeWithContentDescription("Remove").performClick()
        rule.onNodeWithText("Naruto").assertDoesNotExist()
        // Both the view model's list and the stored history must be empty.
        assertTrue(vm.history.isEmpty() && StorageManager(app).getHistory().isEmpty())
    }

    @Test
    fun failedLoadOffersRetryThenShowsTheTmdbBackupWithItsBanner() {
        // No routes, so the first load fails and the error state with Retry appears.
        val vm = show() // every request answers 404
        waitForText("No internet connection")
        rule.onNodeWithText("Connection Issue").assertExists()
        // AniList still fails; the TMDB proxy answers. A title the map service can't give an AniList id is left out.
        FakeHttp("tmdb-proxy.example/api/tmdb/discover/tv" to """{"results":[{"id":77,"name":"Backup Show","poster_path":"/p.jpg"},{"id":78,"name":"Unmapped","poster_path":"/u.jpg"}]}""",
            "animap.id/api/map/tmdb/77" to """{"anilist_id":[5077]}""").installIn(vm.repo)
        rule.onNodeWithText("Retry").performClick()
        waitForText("AniList is unavailable")
        // Only the mapped title remains, under its AniList id 5077.
        assertEquals(listOf(5077), vm.trending.map { it.id })
    }
}
