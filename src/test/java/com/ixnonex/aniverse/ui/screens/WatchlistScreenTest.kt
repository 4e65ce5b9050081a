/*
 * Tests WatchlistScreen by writing entries through a StorageManager over the Robolectric
 * application, then composing the screen on a tab. Every screen callback is recorded in calls as a
 * short string. Storage must be filled before open, because the view model reads it then.
 * Assertions check storage after UI actions and the exact order of recorded callbacks.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performClick
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.manga.MangaBookmarkType
import com.ixnonex.aniverse.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
// No size qualifier: with one, a Dialog holding a text field never idles (robolectric#8460).
class WatchlistScreenTest {
    /**
     * Not annotated itself; the RuleChain below applies it.
     */
    val rule = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built over the same application as the screen's view model; the assertions rely on each
     * seeing the other's writes.
     */
    private val storage = StorageManager(app)
    /**
     * Entries take the form "anime 1", "play 5 3", "read m1 c9" and so on, in the order the
     * callbacks fire.
     */
    private val calls = mutableListOf<String>()

    /** The screen over what StorageManager holds, as the route opens it (logged out, offline). */
    private fun open(tab: Int) {
        // A new view model per screen; refreshStorageData loads whatever storage holds at this
        // moment.
        val vm = MainViewModel(app)
        vm.refreshStorageData()
        rule.setContent {
            WatchlistScreen(
                vm, tab,
                onAnimeClick = { calls += "anime $it" },
                onPlayerOpen = { id, ep -> calls += "play $id $ep" },
                onMangaClick = { calls += "manga $it" },
                onMangaReaderOpen = { m, c -> calls += "read $m $c" },
                onNovelClick = { calls += "novel $it" },
                onNovelReaderOpen = { n, c -> calls += "novel_read $n $c" },
                onBack = null
            )
        }
    }

    // Filter by status with counts, edit status / progress / tags, +1, remove.
    @Test
    fun watchlistFiltersByStatusEditsAndRemoves() {
        // Alpha's Action genre is what the edit dialog later offers as the "+ Action" tag.
        storage.toggleWatchlist(Anime(id = 1, title = "Alpha", cover = "", genres = listOf("Action")), "watching")
        storage.toggleWatchlist(Anime(id = 2, title = "Beta", cover = ""), "plan_to_watch")
        open(0)
        rule.onNodeWithText("Beta").assertExists()
        rule.onNodeWithText("2").assertExists() // All
        rule.onAllNodesWithText("1").assertCountEquals(2) // Watching, Plan to Watch

        // The first node with this text is taken as the status filter.
        rule.onAllNodesWithText("Watching")[0].performClick()
        rule.onNodeWithText("Beta").assertDoesNotExist()
        rule.onNodeWithText("Alpha").performClick()
        // Progress goes from 0 to 1.
        rule.onNodeWithContentDescription("+1 Episode").performClick()
        assertEquals(1, storage.getWatchlist().first { it.animeId == 1 }.progressEpisode)

        rule.onNodeWithContentDescription("Edit").performClick()
        // The last "Completed" node is taken, the option in the edit dialog rather than the
        // filter. Increase then takes progress from 1 to 2.
        rule.onAllNodesWithText("Completed").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.onNodeWithContentDescription("Increase Episode").performClick()
        rule.onNodeWithText("+ Action").performClick()
        rule.onNodeWithText("Save").performClick()
        val alpha = storage.getWatchlist().first { it.animeId == 1 }
        assertEquals(listOf("completed", "2", "Action"), listOf(alpha.status, alpha.progressEpisode.toString()) + alpha.customTags)

        // Only Beta is listed under Plan to Watch, so the single Remove deletes id 2 and leaves
        // [1].
        rule.onAllNodesWithText("Plan to Watch")[0].performClick()
        rule.onNodeWithContentDescription("Remove").performClick()
        assertEquals(listOf(1), storage.getWatchlist().map { it.animeId })
        // Only the card click calls onAnimeClick; +1, Edit and Remove log nothing.
        assertEquals(listOf("anime 1"), calls)
    }

    // Each history tab resumes, opens and removes its own entry.
    @Test
    fun historyTabsResumeOpenAndRemove() {
        // The recorded episode 3 is what Resume passes on, giving "play 5 3".
        storage.recordProgress(Anime(id = 5, title = "Naruto", cover = ""), 3)
        storage.recordMangaProgress("m1", "Berserk", chapterId = "c9", chapterNumber = "9")
        storage.recordNovelProgress("n1", "Solo", "", "ch-2", "Two")
        open(1)
        // Each tab holds a single entry, so the one-node lookups for Resume, the title and Remove
        // match exactly one node. The order per tab is resume, then open, then remove.
        for ((tab, title) in listOf("History" to "Naruto", "Manga History" to "Berserk", "Novels" to "Solo")) {
            rule.onNodeWithText(tab).performClick()
            rule.onNodeWithContentDescription("Resume").performClick()
            rule.onNodeWithText(title).performClick()
            rule.onNodeWithContentDescription("Remove from history").performClick()
            rule.onNodeWithText(title).assertDoesNotExist()
        }
        assertEquals(listOf("play 5 3", "anime 5", "read m1 c9", "manga m1", "novel_read n1 ch-2", "novel n1"), calls)
        assertTrue(storage.getHistory().isEmpty() && storage.getMangaHistory().isEmpty() && storage.getNovelHistory().isEmpty())
    }

    // A chapter bookmark opens the reader at its chapter; remove drops it and keeps the series one.
    @Test
    fun mangaBookmarkOpensItsChapterAndRemoves() {
        // Stored with the default bookmark type, as a series bookmark with no chapter.
        storage.toggleMangaBookmark("m2", "Vagabond")
        storage.toggleMangaBookmark("m3", "Monster", bookmarkType = MangaBookmarkType.CHAPTER, chapterId = "c4", chapterNumber = "4")
        open(2)
        // A chapter bookmark opens the reader at c4 instead of the manga's page.
        rule.onNodeWithText("Monster").performClick()
        assertEquals(listOf("read m3 c4"), calls)
        rule.onAllNodesWithContentDescription("Remove").assertCountEquals(2)
        // The index in storage order is used as the index of the Remove button, so the screen
        // lists bookmarks in that order.
        val monsterFirst = storage.getMangaBookmarks().indexOfFirst { it.mangaId == "m3" }
        rule.onAllNodesWithContentDescription("Remove")[monsterFirst].performClick()
        assertEquals(listOf("m2"), storage.getMangaBookmarks().map { it.mangaId })
    }
}
