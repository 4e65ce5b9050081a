/*
 * Exercises DownloadsScreen against the real DownloadManager owned by a MainViewModel, which
 * writes under the Robolectric app's filesDir/downloads. Tests either start novel downloads
 * through the in-memory Source or lay out anime and manga folders by hand. They wait for the
 * manager's task flows to settle, then compose the screen and tap it. Each screen callback appends
 * a line to calls, so one list checks both what opened and in which order. The anime retry test
 * reaches private fields by reflection, so renaming scope or _animeTasks in DownloadManager breaks
 * it.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixnonex.aniverse.data.novel.INovelSourceRepository
import com.ixnonex.aniverse.data.novel.NovelChapter
import com.ixnonex.aniverse.data.novel.NovelChapterContent
import com.ixnonex.aniverse.data.novel.NovelSource
import com.ixnonex.aniverse.data.download.AnimeDownloadTask
import com.ixnonex.aniverse.data.download.DownloadManager
import com.ixnonex.aniverse.data.download.DownloadStatus
import com.ixnonex.aniverse.data.extractor.DirectStreamResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h1600dp")
class DownloadsScreenTest {
    // Effects run on the main thread, so the collectors of DownloadManager's flows (written on IO
    // threads) never update state during a layout.
    val rule = createComposeRule(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance per test, so each test gets its own view model and download
     * manager.
     */
    private val vm = MainViewModel(app)
    private val dm = vm.downloadManager
    /**
     * Screen callbacks in the order they fired, written as "play id ep", "novel n c" or "manga m
     * c".
     */
    private val calls = mutableListOf<String>()

    /** A source serving one chapter from memory; null fails the download, hang never answers. */
    private class Source(private val content: NovelChapterContent?, private val hang: Boolean = false) : INovelSourceRepository {
        override val source = NovelSource.NOVEL_FIRE
        override suspend fun getHome(page: Int) = TODO()
        override suspend fun getPopular(page: Int) = TODO()
        override suspend fun getRankings(page: Int) = TODO()
        override suspend fun getLatest(page: Int) = TODO()
        override suspend fun getLightNovels(page: Int) = TODO()
        override suspend fun search(query: String, page: Int) = TODO()
        override suspend fun getDetail(slug: String) = TODO()
        override suspend fun getChapters(slug: String, page: Int) = TODO()
        override suspend fun getChapterContent(novelSlug: String, chapterSlug: String): NovelChapterContent? =
            if (hang) awaitCancellation() else content
    }

    /**
     * Called after each test has arranged its download state, so the first frame already reflects
     * it.
     */
    private fun open() = rule.setContent {
        DownloadsScreen(
            vm,
            onBack = { calls += "back" },
            onPlayerOpen = { id, ep -> calls += "play $id $ep" },
            onNovelReaderOpen = { n, c -> calls += "novel $n $c" },
            onMangaReaderOpen = { m, c -> calls += "manga $m $c" }
        )
    }

    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // For novels: a chapter DownloadManager wrote under filesDir/downloads is
    // listed, opens in the novel reader and is deleted; Clear drops the finished task.
    @Test
    fun downloadedNovelChapterIsListedOpensAndDeletes() {
        // The novel slug and chapter slug become the folder and file name checked below:
        // novels/my-novel/my-novel-12.json.
        val content = NovelChapterContent("my-novel", "my-novel-12", "Chapter 12", listOf("One."))
        dm.downloadNovelChapter("my-novel", "My Novel", "", NovelChapter("my-novel-12", "Chapter 12"), Source(content))
        val file = File(app.filesDir, "downloads/novels/my-novel/my-novel-12.json")
        // Waits for completion before composing, so Clear finds a finished task to drop.
        rule.waitUntil(30_000) { dm.tasks.value.singleOrNull()?.status == DownloadStatus.COMPLETED }
        open()
        // Clear removes the finished task, which leaves the chapter only in the downloaded list
        // behind the Novels (1) tab.
        rule.onNodeWithText("Clear").performClick()
        rule.waitUntil(30_000) { dm.tasks.value.isEmpty() }
        waitForText("Novels (1)")
        rule.onNodeWithText("Novels (1)").performClick()
        waitForText("Chapter 12")
        rule.onNodeWithText("My Novel").assertExists()
        rule.onNodeWithText("Chapter 12").performClick()
        assertEquals(listOf("novel my-novel my-novel-12"), calls)
        // The second Delete is taken as the chapter's. Removing the only chapter must delete its
        // file and leave no downloaded novels.
        rule.onAllNodesWithContentDescription("Delete")[1].performClick()
        rule.waitUntil(30_000) { !file.exists() && dm.downloadedNovels.value.isEmpty() }
        waitForText("No downloads yet")
    }

    // A NovelFull chapter slug starts with its novel's ("my-novel/chapter-1"); it is saved,
    // found and listed like any other.
    @Test
    fun novelChapterWhoseSlugHoldsASlashDownloads() {
        val content = NovelChapterContent("my-novel", "my-novel/chapter-1", "Chapter 1", listOf("One."))
        dm.downloadNovelChapter("my-novel", "My Novel", "", NovelChapter("my-novel/chapter-1", "Chapter 1"), Source(content))
        // novelTasks is set at once; tasks follows it later, through a coroutine.
        rule.waitUntil(30_000) { dm.novelTasks.value.values.single().status != DownloadStatus.DOWNLOADING }
        // Asserted after the wait, so a FAILED download shows up as a failed assertion rather than
        // a timeout.
        assertEquals(DownloadStatus.COMPLETED, dm.novelTasks.value.values.single().status)
        // The slug holding a slash reads back by that same slug, both as content and in the
        // novel's chapter list.
        assertEquals(listOf("One."), dm.getDownloadedNovelChapter("my-novel", "my-novel/chapter-1")?.paragraphs)
        assertEquals(listOf("my-novel/chapter-1"), dm.getDownloadedChaptersForNovel("my-novel").map { it.chapterSlug })
    }

    // For anime and manga: what lies under filesDir/downloads is listed, an episode
    // plays, a chapter opens in the manga reader, an episode and a whole series are deleted.
    @Test
    fun downloadedAnimeAndMangaPlayReadAndDelete() {
        // Anime layout is downloads/anime/<anime id>/<episode>/video.mp4, with the title in the
        // series folder's meta.json. Here that is anime 7, episode 3, so Play reports "play 7 3".
        val ep = File(app.filesDir, "downloads/anime/7/3").apply { mkdirs() }
        File(ep, "video.mp4").writeBytes(ByteArray(2048))
        File(ep.parentFile, "meta.json").writeText("""{"title":"Mushishi"}""")
        // Manga layout is downloads/manga/<series>/<chapter>, holding pages and a chapter
        // meta.json whose chapterNumber 5 shows as Chapter 5. The series folder's meta.json gives
        // the title.
        val chapter = File(app.filesDir, "downloads/manga/S1/C1").apply { mkdirs() }
        File(chapter, "page_0.jpg").writeText("p")
        File(chapter, "meta.json").writeText("""{"chapterNumber":"5","pageCount":1}""")
        File(chapter.parentFile, "meta.json").writeText("""{"title":"Monster"}""")
        open()
        waitForText("Mushishi")
        rule.onNodeWithText("Play").performClick()
        // The second Delete removes only the episode folder.
        rule.onAllNodesWithContentDescription("Delete")[1].performClick()
        rule.waitUntil(30_000) { !ep.exists() }

        waitForText("Manga (1)")
        rule.onNodeWithText("Manga (1)").performClick()
        waitForText("Monster")
        rule.onNodeWithText("Chapter 5").performClick()
        // On the manga tab, the first Delete removes the whole series folder.
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        rule.waitUntil(30_000) { !chapter.parentFile!!.exists() }
        assertEquals(listOf("play 7 3", "manga S1 C1"), calls)
    }

    // A running task shows its progress and Cancel removes it; a failed one is dismissed.
    @Test
    fun activeTaskCancelsAndFailedTaskDismisses() {
        // The hanging source keeps this task downloading, while the null one fails. Both start
        // before the screen exists, so only the failure needs awaiting.
        dm.downloadNovelChapter("slow", "Slow Novel", "", NovelChapter("slow-1", "Chapter 1"), Source(null, hang = true))
        dm.downloadNovelChapter("bad", "Bad Novel", "", NovelChapter("bad-1", "Chapter 1"), Source(null))
        rule.waitUntil(30_000) { dm.tasks.value.any { it.status == DownloadStatus.FAILED } }
        open()
        // Only the hanging task is still running, so its row shows chapter and progress and the
        // single Cancel button.
        waitForText("Chapter 1 • 10%")
        rule.onNodeWithContentDescription("Cancel").performClick()
        rule.waitUntil(30_000) { dm.tasks.value.none { it.itemTitle == "Slow Novel" } }
        // With the slow task gone, only the failed one is left to dismiss, after which no task
        // remains.
        rule.onNodeWithContentDescription("Dismiss").performClick()
        rule.waitUntil(30_000) { dm.tasks.value.isEmpty() }
    }

    // A failed episode's Try Another Server restarts it on the next default server.
    @Test
    fun failedEpisodeRetriesOnAnotherServer() {
        // Looks up DownloadManager's private fields by name and opens them for reading and
        // writing.
        fun field(name: String) = DownloadManager::class.java.getDeclaredField(name).apply { isAccessible = true }
        // The restarted job would resolve streams online: its scope is a cancelled one here.
        field("scope").set(dm, CoroutineScope(Job().apply { cancel() }))
        // Needs at least two default providers for sub. The failed task starts on the first, and
        // the retry must move it to the second.
        val (first, second) = DirectStreamResolver.getDefaultDirectProviders("sub")
        @Suppress("UNCHECKED_CAST")
        (field("_animeTasks").get(dm) as MutableStateFlow<Map<String, AnimeDownloadTask>>).value = mapOf(
            "7:3" to AnimeDownloadTask(7, "Mushishi", "", 3, null, first.id, first.name, status = DownloadStatus.FAILED, error = "No playable stream found")
        )
        open()
        waitForText("Try Another Server")
        rule.onNodeWithText("Try Another Server").performClick()
        // The retry sets DOWNLOADING and the new provider even though the cancelled scope never
        // runs the job.
        rule.waitUntil(30_000) { dm.animeTasks.value["7:3"]?.status == DownloadStatus.DOWNLOADING }
        assertEquals(second.id, dm.animeTasks.value["7:3"]!!.providerId)
    }
}
