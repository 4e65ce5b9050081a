/*
 * Renders the home screen's rows and hero banner with fixed data in a wide window and checks what
 * each tap hands back to the callers. The top-ten row gets twelve titles and must rank only the
 * first ten. The continue row mixes one anime, one manga and one novel history entry, and must
 * send each resume or remove to that entry's own callback with its own ids. The banner must pass
 * the shown title to its watchlist and play callbacks.
 */
package com.ixnonex.aniverse.ui.components

import com.ixnonex.aniverse.hostComponentActivity
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.unit.dp
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.WatchHistoryItem
import com.ixnonex.aniverse.data.manga.MangaHistoryItem
import com.ixnonex.aniverse.data.novel.NovelHistoryItem
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h800dp")
class HomeComponentsTest {
    val rule = createComposeRule()

    /**
     * The host activity rule is outermost, so it starts before the compose rule sets content and
     * ends after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    /**
     * Titles follow ids, so id 102 shows as "Title 102".
     */
    private fun anime(id: Int) = Anime(id = id, title = "Title $id", cover = "")

    @Test
    fun top10RowRanksTheFirstTenAndOpensTheTappedTitle() {
        val opened = mutableListOf<Int>()
        // Ids run from 101 to 112, so tapping the card titled "Title 102" must report id 102.
        rule.setContent { OttTop10Row((1..12).map { anime(100 + it) }, onAnimeClick = { opened += it }) }
        rule.onNodeWithText("1").assertExists()
        rule.onNodeWithText("Title 102").performClick()
        // Scrolling to index 9 brings the tenth card into view, and no node may read "11", so the
        // row stops at ten of the twelve titles.
        rule.onNode(hasScrollAction()).performScrollToIndex(9)
        rule.onNodeWithText("10").assertExists()
        rule.onNodeWithText("11").assertDoesNotExist()
        assertEquals(listOf(102), opened)
    }

    @Test
    fun continueRowResumesAndRemovesTheEntryEachCardBelongsTo() {
        val calls = mutableListOf<String>()
        rule.setContent {
            OttUnifiedContinueWatchingRow(
                history = listOf(WatchHistoryItem(animeId = 5, title = "Naruto", cover = "", lastEpisode = 3, timestamp = 2)),
                mangaHistory = listOf(MangaHistoryItem(mangaId = "m1", title = "Berserk", chapterId = "c9", chapterNumber = "9", updatedAt = 1)),
                novelHistoryList = listOf(NovelHistoryItem(slug = "n1", title = "Solo", cover = "", lastChapterSlug = "ch-2", lastChapterTitle = "Two", timestamp = 3)),
                onClickAnime = { id, ep -> calls += "play $id $ep" },
                onClickManga = { id, ch -> calls += "manga $id $ch" },
                onClickNovel = { slug, ch -> calls += "novel $slug $ch" },
                onRemoveAnime = { calls += "remove $it" },
                onRemoveManga = { calls += "remove $it" },
                onRemoveNovel = { calls += "remove $it" }
            )
        }
        rule.onNodeWithText("Naruto").performClick()
        rule.onNodeWithText("Berserk").performClick()
        rule.onNodeWithText("Solo").performClick()
        // Most recent first: novel, anime, manga.
        val removes = rule.onAllNodesWithContentDescription("Remove")
        (0..2).forEach { removes[it].performClick() }
        // Resume calls carry the anime's last episode, the manga's chapter id (c9 rather than its
        // number 9) and the novel's last chapter slug; each remove gets its own entry's id.
        assertEquals(
            listOf("play 5 3", "manga m1 c9", "novel n1 ch-2", "remove n1", "remove 5", "remove m1"),
            calls
        )
    }

    @Test
    fun heroPlaysAndTogglesTheWatchlistOfTheShownTitle() {
        val calls = mutableListOf<String>()
        val shown = anime(7)
        rule.setContent {
            OttHeroBanner(
                featuredList = listOf(shown),
                tmdbArtworks = emptyMap(),
                onLoadArtwork = {},
                isInWatchlist = { false },
                onToggleWatchlist = { calls += "toggle ${it.id}"; true },
                onAnimeClick = {},
                onPlayClick = { calls += "play $it" }
            )
        }
        // The buttons keep their full height inside the banner, so a touch reaches them.
        rule.onNodeWithText("MY LIST").assertHeightIsEqualTo(38.dp).performClick()
        rule.onNodeWithText("Watch Now").assertHeightIsEqualTo(38.dp).performClick()
        // The toggle receives the Anime and play receives its id, both 7 here.
        assertEquals(listOf("toggle 7", "play 7"), calls)
    }
}
