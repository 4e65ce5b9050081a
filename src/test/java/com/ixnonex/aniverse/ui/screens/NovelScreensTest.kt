/*
 * Exercises the novel home, detail and reader screens under Robolectric with a real MainViewModel
 * whose novel sources read canned HTML from FakeHttp maps keyed by URL. model resets the stored
 * active source, builds the view model and installs the maps into its repository. home and detail
 * compose a screen and start its load. Tests then wait for text taken from those pages, click, and
 * check the opened or events lists, DataStore, StorageManager history and the download manager.
 * The wide, tall window gives the screens room to lay out rails, grids and rows together.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixnonex.aniverse.data.CurrentActivityMode
import androidx.compose.ui.test.performTextInput
import com.ixnonex.aniverse.data.FakeHttp
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.download.DownloadStatus
import com.ixnonex.aniverse.data.novel.NovelChapter
import com.ixnonex.aniverse.data.novel.NovelSource
import com.ixnonex.aniverse.util.UserPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import com.ixnonex.aniverse.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h2000dp")
class NovelScreensTest {
    val rule = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    /**
     * The link path "/slug.html" is what a tap reports as the novel slug, for example "light" for
     * the grid row.
     */
    private fun row(slug: String, title: String) =
        """<div class="row"><img src="/c/$slug.jpg"><h3 class="truyen-title"><a href="/$slug.html">$title</a></h3></div>"""

    /**
     * "paged" spreads its chapters over two list pages for the Load More test. "my-novel" carries
     * data-novel-id 42, which the chapter-option request uses, and its chapter 2 page links back
     * to chapter 1 for Previous.
     */
    private val novelFull = FakeHttp(
        "novelfull.com/paged.html?page=2" to """<h3 class="title">Paged</h3><ul class="list-chapter"><li><a href="/paged-chapter-3.html">Chapter 3</a></li></ul>""",
        "novelfull.com/paged.html" to """
            <h3 class="title">Paged</h3><ul class="list-chapter"><li><a href="/paged-chapter-1.html">Chapter 1</a></li></ul>
            <ul class="pagination"><li><a href="/paged.html?page=2">2</a></li></ul>""",
        "novelfull.com/most-popular" to """<div class="list-truyen">${row("top-one", "Top One")}${row("top-two", "Top Two")}</div>""",
        "novelfull.com/latest-release-novel" to """<div class="list-truyen">${row("late", "Late Novel")}</div>""",
        "novelfull.com/genre/Fantasy" to """<div class="list-truyen">${row("light", "Light Grid")}</div>""",
        "novelfull.com/search?keyword=Action" to """<div class="list-truyen">${row("act", "Action Pick")}</div>""",
        "novelfull.com/search?keyword=sword" to """<div class="list-truyen">${row("sword", "Sword Found")}</div>""",
        "novelfull.com/my-novel.html" to """
            <div class="book"><img src="uploads/c.jpg"></div><h3 class="title">My Novel</h3>
            <div class="desc-text"><p>One.</p></div><div id="rating" data-novel-id="42"></div>
            <ul class="pagination"><li><a href="/my-novel.html?page=2">Last</a></li></ul>""",
        "novelfull.com/ajax-chapter-option?novelId=42" to
            """<select><option value="/my-novel-chapter-1.html">Chapter 1</option><option value="/my-novel-chapter-2.html">Chapter 2</option></select>""",
        "novelfull.com/my-novel-chapter-1.html" to """<h2 class="chapter-title">Chapter 1</h2><div id="chapter-content"><p>First</p></div>""",
        "novelfull.com/my-novel-chapter-2.html" to """
            <h2 class="chapter-title">Chapter 2</h2><div id="chapter-content"><p>Hello</p><p>World</p></div>
            <a id="prev_chap" href="/my-novel-chapter-1.html">Prev</a>""",
    )

    /**
     * The second source answers only its ranking page, which is enough for the source-switch test.
     */
    private val novelFire = FakeHttp(
        "novelfire.net/ranking" to """<ul><li class="novel-item"><a href="/book/fire-one"><h4 class="novel-title">Fire One</h4></a></li></ul>""")

    /**
     * A view model whose novel sources answer from [novelFull] and [novelFire] (WebNovel answers
     * 404). The active source is kept in DataStore, whose instance outlives a test: it is set back
     * to NovelFull first, else the view model's init would switch to the source an earlier test chose.
     */
    private fun model(): MainViewModel {
        runBlocking { UserPreferences.saveActiveNovelSource(RuntimeEnvironment.getApplication(), NovelSource.NOVEL_FULL.id) }
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        novelFull.installIn(vm.novelRepo.novelFull)
        novelFire.installIn(vm.novelRepo.novelFire)
        // With no entries, every WebNovel request gets a 404.
        FakeHttp().installIn(vm.novelRepo.webNovel)
        return vm
    }

    private val opened = mutableListOf<String>()

    /**
     * The content is set first and the home load is started afterwards.
     */
    private fun home(vm: MainViewModel) {
        rule.setContent { NovelHomeScreen(vm, onNovelClick = { opened += it }, onNovelReaderOpen = { s, c -> opened += "$s:$c" }, onDownloads = { opened += "downloads" }) }
        vm.loadNovelHome()
    }

    /**
     * The view model starts opening the detail before the screen is composed.
     */
    private fun detail(vm: MainViewModel, slug: String) {
        vm.openNovelDetail(slug)
        rule.setContent { NovelDetailScreen(vm, slug, onBack = { opened += "back" }, onReadChapter = { s, c -> opened += "$s:$c" }) }
    }

    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun homeShowsRankingsRowsAndGridAndOpensANovel() {
        home(model())
        waitForText("Light Grid")
        // onFirst because the same title can appear in more than one rail.
        listOf("Top 10 Novels", "Top Two", "Late Novel").forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }
        rule.onNodeWithText("Light Grid").performClick()
        rule.onAllNodesWithText("Late Novel").onFirst().performClick()
        // The grid tap comes first, then the latest rail's tap.
        assertEquals(listOf("light", "late"), opened)
    }

    @Test
    fun switchingTheSourceReloadsFromItAndKeepsTheChoice() {
        val vm = model()
        home(vm)
        waitForText("Top One")
        // Choosing the chip reloads from that source and saves the choice, as the assertions below
        // check.
        rule.onNodeWithText("NovelFire").performClick()
        waitForText("Fire One")
        rule.onNodeWithText("Top One").assertDoesNotExist()
        assertEquals("novelfire", runBlocking { UserPreferences.getActiveNovelSource(RuntimeEnvironment.getApplication()).first() })
    }

    @Test
    fun genreChipSearchesTheGenre() {
        home(model())
        waitForText("Top One")
        rule.onNodeWithText("Action").performClick()
        waitForText("Action Pick")
    }

    @Test
    fun searchShowsResultsAndClearReturnsHome() {
        home(model())
        waitForText("Top One")
        rule.onNode(hasSetTextAction()).performTextInput("sword")
        waitForText("Sword Found")
        rule.onNodeWithText("Top 10 Novels").assertDoesNotExist()
        rule.onNodeWithContentDescription("Clear").performClick()
        rule.onNodeWithText("Top 10 Novels").assertExists()
    }

    @Test
    fun continueReadingResumesAndRemoves() {
        // Progress is stored before the view model is built, so its history already holds this
        // novel when the home is composed.
        StorageManager(RuntimeEnvironment.getApplication()).recordNovelProgress("solo", "Solo Tale", lastChapterSlug = "solo-chapter-2", lastChapterTitle = "Two")
        val vm = model()
        home(vm)
        // substring, because the card shows more text than the title.
        rule.onNodeWithText("Solo Tale", substring = true).performClick()
        rule.onNodeWithContentDescription("Remove").performClick()
        rule.onNodeWithText("Continue Reading").assertDoesNotExist()
        // Resuming opens the last recorded chapter slug.
        assertEquals(listOf("solo:solo-chapter-2"), opened)
        assertTrue(vm.novelHistoryList.isEmpty())
    }

    @Test
    fun detailShowsChaptersLoadsMoreAndReads() {
        val vm = model()
        detail(vm, "paged")
        waitForText("Chapter 1")
        // Load More fetches "?page=2". That page has no pagination, so the button goes away
        // afterwards.
        rule.onNodeWithText("Load More").performClick()
        waitForText("Chapter 3")
        rule.onNodeWithText("Chapter 3").performClick()
        // Start Reading opens the first chapter, "paged-chapter-1", not the one tapped before.
        rule.onNodeWithText("Start Reading").performClick()
        rule.onNodeWithText("Load More").assertDoesNotExist()
        assertEquals(listOf("paged:paged-chapter-3", "paged:paged-chapter-1"), opened)
    }

    @Test
    fun continueOpensTheLastReadChapterFromAPageNotYetLoaded() {
        StorageManager(RuntimeEnvironment.getApplication()).recordNovelProgress("paged", "Paged", lastChapterSlug = "paged-chapter-3", lastChapterTitle = "Chapter 3")
        detail(model(), "paged")
        waitForText("Chapter 1")
        // Continue uses the stored slug from history, so it works before page 2 of the list is
        // loaded.
        rule.onNodeWithText("Continue: Chapter 3").performClick()
        assertEquals(listOf("paged:paged-chapter-3"), opened)
    }

    @Test
    fun chapterRowDownloadsThenDeletesTheChapter() {
        val vm = model()
        detail(vm, "my-novel")
        waitForText("Chapter 1")
        // Counts the chapter rows that show the downloaded mark.
        val marked = { rule.onAllNodesWithContentDescription("Downloaded").fetchSemanticsNodes().size }
        val before = marked()
        rule.onAllNodesWithContentDescription("Download")[0].performClick()
        // Settled once the downloaded list holds the chapter too, so the delete's listing is the newest.
        waitFor {
            vm.downloadManager.isNovelChapterDownloaded("my-novel", "my-novel-chapter-1") && marked() == before + 1 &&
                vm.downloadManager.downloadedNovels.value.any { it.novelSlug == "my-novel" && it.chaptersCount > 0 }
        }
        // Tapping the downloaded mark deletes the chapter, so the count returns to its starting
        // value.
        rule.onAllNodesWithContentDescription("Downloaded")[0].performClick()
        waitFor { !vm.downloadManager.isNovelChapterDownloaded("my-novel", "my-novel-chapter-1") && marked() == before }
    }

    @Test
    fun shareSendsTheTitleAndLink() {
        detail(model(), "my-novel")
        waitForText("My Novel")
        rule.onNodeWithContentDescription("Share").performClick()
        val sent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sent.action)
        val text = (sent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)
        // The shared text is the novel title, a space, then the novel deep link.
        assertEquals("My Novel zenkai://novel/my-novel", text)
    }

    /**
     * Polls for up to 30 seconds and fails with a timeout otherwise.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) { condition() }

    @Test
    fun readerShowsTheChapterNavigatesRecordsProgressAndKeepsSettingsAndBookmarks() {
        val vm = model()
        val events = mutableListOf<String>()
        rule.setContent { NovelReaderScreen(model = vm, novelSlug = "my-novel", chapterSlug = "my-novel-chapter-2", onExit = { events += "exit" }, onChapterChanged = { events += it }) }
        waitFor { vm.activeChapterContent != null }
        rule.onNodeWithText("World", substring = true).assertExists()
        // Previous follows the chapter page's prev_chap link; history still records chapter 2, the
        // chapter that was open.
        rule.onNodeWithText("Previous").performClick()
        assertEquals(listOf("my-novel-chapter-1"), events)
        assertTrue(vm.novelHistoryList.any { it.slug == "my-novel" && it.lastChapterSlug == "my-novel-chapter-2" })

        rule.onNodeWithContentDescription("Add to Bookmarks").performClick()
        rule.onNodeWithContentDescription("Add to Playlist").performClick()
        assertTrue("my-novel" in vm.novelBookmarks && "my-novel" in vm.novelPlaylist)
        rule.onNodeWithContentDescription("Remove from Bookmarks").performClick()
        assertFalse("my-novel" in vm.novelBookmarks)

        rule.onNodeWithContentDescription("Download").performClick()
        waitFor { vm.downloadManager.isNovelChapterDownloaded("my-novel", "my-novel-chapter-2") }

        rule.onNodeWithContentDescription("Theme Customize").performClick()
        // The first toggle in the settings sheet turns continuous scroll off.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        assertFalse(vm.novelReaderSettings.isContinuousScroll)
    }

    @Test
    fun readerMarksAChapterDownloadedOnlyForItsOwnNovel() {
        val vm = model()
        // The same chapter slug is downloaded under another novel, so the reader for my-novel must
        // still offer Download; the check keys on both novel and chapter.
        vm.downloadManager.downloadNovelChapter("other-novel", "Other", "", NovelChapter("my-novel-chapter-2", "Chapter 2"), vm.novelRepo)
        waitFor { vm.downloadManager.tasks.value.any { it.itemId == "other-novel" && it.status == DownloadStatus.COMPLETED } }
        rule.setContent { NovelReaderScreen(model = vm, novelSlug = "my-novel", chapterSlug = "my-novel-chapter-2", onExit = {}, onChapterChanged = {}) }
        waitFor { vm.activeChapterContent != null }
        rule.onNodeWithContentDescription("Download").assertExists()
    }

    @Test
    fun leavingTheReaderReturnsTheActivityModeToExploring() {
        val vm = model()
        val open = mutableStateOf(true)
        rule.setContent { if (open.value) NovelReaderScreen(model = vm, novelSlug = "my-novel", chapterSlug = "my-novel-chapter-2", onExit = {}, onChapterChanged = {}) }
        rule.waitForIdle()
        assertEquals(CurrentActivityMode.READING_NOVEL, vm.currentActivityMode)
        // Set outside runOnIdle; waitForIdle then recomposes without the reader, and the mode must
        // fall back to exploring.
        open.value = false
        rule.waitForIdle()
        assertEquals(CurrentActivityMode.EXPLORING_APP, vm.currentActivityMode)
    }
}
