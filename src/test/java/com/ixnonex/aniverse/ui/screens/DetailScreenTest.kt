/*
 * Exercises DetailScreen with a MainViewModel whose AniList, TMDB and AniBridge clients are
 * FakeHttp instances, plus two player helpers the screen uses. openDetail seeds the trending list
 * with the title's card, opens id 16498 and waits until it is selected. TMDB lookups go through a
 * search answer pointing at TV id 1429, whose credits and seasons feed the cast and the season
 * pills. Tests cover cast, season, relation and recommendation navigation, playback choices,
 * server chips, back, and the order in which overlapping detail loads finish.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.FakeHttp
import com.ixnonex.aniverse.data.MediaRelation
import com.ixnonex.aniverse.data.mapping.AniBridgeResolver
import com.ixnonex.aniverse.data.tmdb.TmdbRepository
import com.ixnonex.aniverse.viewmodel.MainViewModel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailScreenTest {
    val rule = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    /**
     * AniList's Media answer: a 25-episode TV title whose relations hold one anime sequel and one
     * manga source.
     */
    private val media = """{"data":{"Media":{"id":16498,"title":{"english":"Attack on Titan"},"coverImage":{"large":"c.jpg"},
        "episodes":25,"status":"FINISHED","genres":["Action","Drama"],"seasonYear":2013,"format":"TV",
        "relations":{"edges":[
          {"relationType":"SEQUEL","node":{"id":20958,"type":"ANIME","title":{"english":"Attack on Titan Season 2"},"coverImage":{"large":"s2.jpg"}}},
          {"relationType":"SOURCE","node":{"id":53390,"type":"MANGA","title":{"english":"Shingeki no Kyojin"},"coverImage":{"large":"m.jpg"}}}]}}}}"""
    /**
     * TMDB TV details with one cast member and two seasons; the season-pill test maps season 2 to
     * the sequel.
     */
    private val tmdb = """{"name":"Attack on Titan","genres":[],"credits":{"cast":[{"id":1,"name":"Yuki Kaji","character":"Eren"}]},
        "seasons":[{"season_number":1,"episode_count":25,"name":"Season 1"},{"season_number":2,"episode_count":12,"name":"Season 2"}]}"""

    /**
     * Filled by the onPlay and onWatchTogether callbacks, so tests compare what was handed on as
     * strings.
     */
    private val plays = mutableListOf<String>()
    private val parties = mutableListOf<String>()

    /** A view model whose AniList and TMDB clients answer locally, with the detail of 16498 open. */
    private fun openDetail(): MainViewModel {
        // The objects' clients are replaced first: the view model's init starts AniBridge's remote fetch.
        FakeHttp("search/multi" to """{"results":[{"media_type":"tv","id":1429}]}""", "/tv/1429" to tmdb).installIn(TmdbRepository)
        // AniBridge answers nothing, so season mapping comes only from what a test writes into its
        // index.
        FakeHttp().installIn(AniBridgeResolver)
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        // Installed on the instance's repository after construction.
        FakeHttp("graphql.anilist.co" to media).installIn(vm.repo)
        // The screen shows only while an anime detail is open, so closing the detail removes the
        // whole screen.
        rule.setContent {
            vm.activeDetailAnimeId?.let { id ->
                DetailScreen(
                    model = vm,
                    animeId = id,
                    onBack = vm::closeAnimeDetail,
                    onPlay = { a, ep, p -> plays += "player:$a:$ep:${p.id}" },
                    onWatchTogether = { a, ep -> parties += "${a.title}:$ep" },
                )
            }
        }
        // Opened from a home card: the card's anime shows at once, the AniList refresh follows.
        vm.trending = listOf(
            Anime(
                id = 16498, title = "Attack on Titan", cover = "c.jpg", episodes = 25, genres = listOf("Action", "Drama"),
                seasonYear = 2013, format = "TV",
                relations = listOf(
                    MediaRelation(20958, "ANIME", "SEQUEL", "Attack on Titan Season 2", cover = "s2.jpg"),
                    MediaRelation(53390, "MANGA", "SOURCE", "Shingeki no Kyojin", cover = "m.jpg"),
                ),
            )
        )
        // Opened on the compose thread once it is idle, then awaited until the selection matches;
        // waitUntil fails after 20 s.
        rule.runOnIdle { vm.openAnimeDetail(16498) }
        rule.waitUntil(20_000) { vm.selected?.id == 16498 }
        return vm
    }

    // The detail's own list is the first scrollable node; the rows inside it come after it.
    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))

    private fun awaitTmdb() {
        // The cache fills from a background call; 1429 is the TV id that the search answer points
        // to, and waitForIdle then lets the screen recompose with it.
        rule.waitUntil(20_000) { TmdbRepository.detailsCache.values.any { it?.tmdbId == 1429 } }
        rule.waitForIdle()
    }

    @Test
    fun openAnimeDetailShowsTheLoadedTitleGenresAndTmdbCast() {
        val vm = openDetail()
        assertEquals(16498, vm.activeDetailAnimeId)
        rule.onNodeWithText("Attack on Titan").assertExists()
        rule.onNodeWithText("Drama").assertExists()
        awaitTmdb()
        // The cast row is scrolled into view before its character name is checked.
        scrollTo("Yuki Kaji")
        rule.onNodeWithText("Eren").assertExists()
    }

    @Test
    fun anEarlierLoadEndingLastLeavesTheDetailAskedForLast() {
        FakeHttp().installIn(AniBridgeResolver)
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        // Ids 1 to 3 each get a route, matched on the id's JSON followed by a closing brace, that
        // answers with a Media titled after the id.
        val fake = FakeHttp(*(1..3).map { "\"id\":$it}" to """{"data":{"Media":{"id":$it,"title":{"english":"Anime $it"}}}}""" }.toTypedArray())
        // AniList's answers for ids 1 and 3 are held back until released.
        val held = mapOf(1 to CountDownLatch(1), 3 to CountDownLatch(1))
        val client = fake.client.newBuilder().apply {
            // Placed first in the chain, so the hold comes before any interceptor already on the
            // client from FakeHttp.
            interceptors().add(0, Interceptor { chain ->
                val sent = chain.request().body?.let { b -> Buffer().also { b.writeTo(it) }.readUtf8() }.orEmpty()
                // Waits at most 10 s; id 2 has no latch and goes straight through.
                held.entries.firstOrNull { sent.contains("\"id\":${it.key}}") }?.value?.await(10, TimeUnit.SECONDS)
                chain.proceed(chain.request())
            })
        }.build()
        // The repository's private client field is swapped by reflection, so its requests pass
        // through the holding interceptor.
        vm.repo.javaClass.getDeclaredField("client").apply { isAccessible = true }.set(vm.repo, client)
        val main = shadowOf(Looper.getMainLooper())
        val first = vm.openDetail(1)
        val second = vm.openDetail(2)
        // Idling the main looper inside the wait lets the view model resume; load 1 is still held
        // while load 2 finishes.
        rule.waitUntil(30_000) { main.idle(); second.isCompleted }
        // a detail not yet known shows the spinner, not the anime shown before it
        val third = vm.openDetail(3)
        main.idle()
        assertEquals(true, vm.detailLoading)
        // Releasing 3 before 1 makes the oldest load finish last, and it must neither replace the
        // detail of 3 nor turn the spinner back on.
        held.getValue(3).countDown()
        rule.waitUntil(30_000) { main.idle(); third.isCompleted }
        held.getValue(1).countDown()
        rule.waitUntil(30_000) { main.idle(); first.isCompleted }
        assertEquals("Anime 3", vm.selected?.title)
        assertEquals(false, vm.detailLoading)
    }

    @Test
    fun seasonPillOpensTheMappedAniListEntry() {
        @Suppress("UNCHECKED_CAST")
        val index = AniBridgeResolver::class.java.getDeclaredField("tmdbToAnilistIndex")
            .apply { isAccessible = true }.get(AniBridgeResolver) as ConcurrentHashMap<String, Int>
        index["1429:1"] = 16498
        index["1429:2"] = 20958
        val vm = openDetail()
        awaitTmdb()
        scrollTo("S2")
        // the season shown does nothing
        rule.onNodeWithText("S1").performClick()
        assertEquals(16498, vm.activeDetailAnimeId)
        rule.onNodeWithText("S2").performClick()
        assertEquals(20958, vm.activeDetailAnimeId)
    }

    @Test
    fun relationsOpenMangaOrAnimeDetail() {
        val vm = openDetail()
        scrollTo("Shingeki no Kyojin")
        rule.onNodeWithText("Shingeki no Kyojin").performClick()
        // Manga ids are strings, so the manga relation opens the manga detail with "53390".
        assertEquals("53390", vm.activeDetailMangaId)
        scrollTo("Attack on Titan Season 2")
        rule.onNodeWithText("Attack on Titan Season 2").performClick()
        assertEquals(20958, vm.activeDetailAnimeId)
    }

    @Test
    fun recommendationOpensThroughTheOverlay() {
        val vm = openDetail()
        rule.runOnIdle {
            // Added after the detail is open; the title sharing the Action genre must show as a
            // recommendation, and the Romance-only one must not.
            vm.trending = vm.trending + listOf(
                Anime(id = 5114, title = "Fullmetal Alchemist", cover = "", genres = listOf("Action")),
                Anime(id = 1, title = "Unrelated", cover = "", genres = listOf("Romance")),
            )
        }
        scrollTo("Fullmetal Alchemist")
        rule.onNodeWithText("Unrelated").assertDoesNotExist()
        rule.onNodeWithText("Fullmetal Alchemist").performClick()
        assertEquals(5114, vm.activeDetailAnimeId)
    }

    @Test
    fun playUsesTheChosenEpisodeAndServerAndWatchTogetherHandsOnTheAnime() {
        openDetail()
        // With nothing chosen yet, play hands on episode 1 and the server id hd-1-sub.
        rule.onNodeWithText("Play").performClick()
        rule.onNodeWithText("Watch Together").performClick()
        scrollTo("Dub")
        rule.onNodeWithText("Dub").performClick()
        rule.onNodeWithText("HD-2").performClick()
        scrollTo("E3")
        rule.onNodeWithText("E3").performClick()
        // After Dub, HD-2 and episode 3 are picked, the server id becomes hd-2-dub; Watch Together
        // receives the anime and episode 1 and adds nothing to plays.
        assertEquals(listOf("player:16498:1:hd-1-sub", "player:16498:3:hd-2-dub"), plays)
        assertEquals(listOf("Attack on Titan:1"), parties)
    }

    @Test
    fun theSecondOfTwoChipsNamedAlikeSelectsItsOwnServer() {
        val vm = openDetail()
        scrollTo("Multi")
        rule.onNodeWithText("Multi").performClick()
        // With Multi picked, two chips read HD-1; tapping the second must store its own id and
        // select only that chip.
        rule.onAllNodesWithText("HD-1")[1].performClick()
        assertEquals("animesalt-mystream-multi", vm.preferredServerId)
        rule.onAllNodesWithText("HD-1")[1].assertIsSelected()
        rule.onAllNodesWithText("HD-1")[0].assertIsNotSelected()
    }

    @Test
    fun aFailedBackgroundPlayerIsReleasedAndDropped() {
        val app = RuntimeEnvironment.getApplication()
        val player = ExoPlayer.Builder(app).build()
        val bgPlayer = mutableStateOf<ExoPlayer?>(player)
        val bgUrl = mutableStateOf<String?>("https://example.invalid/trailer")
        // a foreground player's failure leaves the background state alone
        val other = ExoPlayer.Builder(app).build()
        PlayerErrorListener(other, bgPlayer, bgUrl).onPlayerError(PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED))
        assertEquals(player, bgPlayer.value)
        // Bound to the background player, the error clears both the player and its URL.
        PlayerErrorListener(player, bgPlayer, bgUrl).onPlayerError(PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED))
        assertNull(bgPlayer.value)
        assertNull(bgUrl.value)

        bgPlayer.value = ExoPlayer.Builder(app).build()
        // Disposing clears the background player state as well.
        BackgroundPlayerDisposer(bgPlayer).dispose()
        assertNull(bgPlayer.value)
    }

    @Test
    fun backClosesTheDetail() {
        val vm = openDetail()
        rule.onNodeWithContentDescription("Back").performClick()
        // Back calls closeAnimeDetail, which clears the open id, so the screen's content
        // disappears.
        assertNull(vm.activeDetailAnimeId)
        rule.onNodeWithText("Attack on Titan").assertDoesNotExist()
    }
}
