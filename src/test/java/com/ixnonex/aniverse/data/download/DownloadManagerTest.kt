/*
 * Checks DownloadManager's on-disk novel and manga downloads inside a Robolectric application
 * context. The manager does its writes off the test thread, so each test polls the tasks or
 * downloadedNovels state through waitFor before reading files back. The novel cases follow a
 * chapter from download through listing and reading to delete, plus the failure path. The manga
 * case plants a chapter folder by hand and checks that lookups by raw URL ids find and delete it.
 */
package com.ixnonex.aniverse.data.download

import com.ixnonex.aniverse.data.novel.INovelSourceRepository
import com.ixnonex.aniverse.data.novel.NovelChapter
import com.ixnonex.aniverse.data.novel.NovelChapterContent
import com.ixnonex.aniverse.data.novel.NovelSource
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = DownloadManager(context)

    /**
     * Polls every 20 ms for up to 5 seconds and fails with the given label, because the manager
     * finishes its work asynchronously.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** A source that serves one chapter from memory; only getChapterContent is reached. */
    private class OneChapterSource(private val content: NovelChapterContent?) : INovelSourceRepository {
        override val source = NovelSource.NOVEL_FIRE
        override suspend fun getHome(page: Int) = TODO()
        override suspend fun getPopular(page: Int) = TODO()
        override suspend fun getRankings(page: Int) = TODO()
        override suspend fun getLatest(page: Int) = TODO()
        override suspend fun getLightNovels(page: Int) = TODO()
        override suspend fun search(query: String, page: Int) = TODO()
        override suspend fun getDetail(slug: String) = TODO()
        override suspend fun getChapters(slug: String, page: Int) = TODO()
        /**
         * Returning null stands for a source that found nothing.
         */
        override suspend fun getChapterContent(novelSlug: String, chapterSlug: String) = content
    }

    @Test
    fun novelChapterIsSavedListedReadAndDeleted() {
        val content = NovelChapterContent("my-novel", "my-novel-12", "Chapter 12", listOf("One.", "Two."), nextChapterSlug = "my-novel-13")
        manager.downloadNovelChapter("my-novel", "My Novel", "cover.jpg", NovelChapter("my-novel-12", "Chapter 12"), OneChapterSource(content))

        // A chapter is stored as JSON at downloads/novels/<novel slug>/<chapter slug>.json under
        // filesDir.
        val file = File(context.filesDir, "downloads/novels/my-novel/my-novel-12.json")
        waitFor("the chapter file") { manager.tasks.value.singleOrNull()?.status == DownloadStatus.COMPLETED }
        assertTrue(file.length() > 0)
        assertEquals(content, manager.getDownloadedNovelChapter("my-novel", "my-novel-12"))
        assertEquals("12", manager.getDownloadedChaptersForNovel("my-novel").single().number)
        // The downloadedNovels list can update after the task completes, so it is waited for
        // separately.
        waitFor("the library list") { manager.downloadedNovels.value.singleOrNull()?.chaptersCount == 1 }
        assertEquals("My Novel", manager.downloadedNovels.value.single().title)

        // The delete also runs asynchronously; the emptied library list signals that it is done.
        manager.deleteDownloadedNovelChapter("my-novel", "my-novel-12")
        waitFor("the delete") { manager.downloadedNovels.value.isEmpty() }
        assertFalse(file.exists())
        assertNull(manager.getDownloadedNovelChapter("my-novel", "my-novel-12"))
    }

    @Test
    fun novelChapterWithoutContentFailsAndWritesNothing() {
        // This overload takes the chapter slug and title as strings. Null content must end in
        // FAILED and leave no chapter on disk.
        manager.downloadNovelChapter("my-novel", "My Novel", "", "my-novel-1", "Chapter 1", OneChapterSource(null))

        waitFor("the failure") { manager.tasks.value.singleOrNull()?.status == DownloadStatus.FAILED }
        assertFalse(manager.isNovelChapterDownloaded("my-novel", "my-novel-1"))
    }

    @Test
    fun mangaChapterStoredUnderCleanedIdsIsFoundAndDeletedThroughRawIds() {
        val series = "01J76XYZABCDEFGHJKMNPQRSTV"
        val chapter = "01J7CHAPTERABCDEFGHJKMNPQR"
        val rawManga = "https://weebcentral.com/series/$series/Some-Title"
        val rawChapter = "https://weebcentral.com/chapters/$chapter"
        // The layout downloadMangaChapterBody writes: cleaned ids, page_<i>.jpg and meta.json.
        val dir = File(context.filesDir, "downloads/manga/$series/$chapter").apply { mkdirs() }
        // Eleven pages make page_10 exist. A plain name sort would put it right after page_1, but
        // the expected order is numeric, 0 through 10.
        for (i in 0..10) File(dir, "page_$i.jpg").writeText("p$i")
        File(dir, "meta.json").writeText("""{"chapterNumber":"5","pageCount":11}""")

        // Both raw URLs must reduce to the series and chapter ids used as folder names.
        assertTrue(manager.isMangaChapterDownloaded(rawManga, rawChapter))
        assertEquals((0..10).map { "page_$it.jpg" }, manager.getDownloadedMangaPages(rawManga, rawChapter).map { File(it).name })
        // chapterNumber is read from meta.json.
        assertEquals("5", manager.getDownloadedChaptersForManga(rawManga).single().chapterNumber)

        manager.deleteDownloadedMangaChapter(rawManga, rawChapter)
        waitFor("the delete") { !dir.exists() }
        assertFalse(manager.isMangaChapterDownloaded(rawManga, rawChapter))
    }
}
