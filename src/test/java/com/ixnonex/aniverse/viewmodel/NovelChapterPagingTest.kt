/*
 * Drives MainViewModel's novel screens against canned HTML that FakeHttp serves to the source
 * clients in novelRepo. NovelFull is saved as the active source before the view model is built.
 * One test checks that paging after NovelFull returns its whole chapter list adds no duplicates.
 * The other checks that loading a history entry's chapter while another novel is selected keeps
 * the entry's title and cover. Work finishes asynchronously, so idleUntil polls view model state.
 */
package com.ixnonex.aniverse.viewmodel

import android.os.Looper
import com.ixnonex.aniverse.data.FakeHttp
import com.ixnonex.aniverse.data.novel.NovelDetail
import com.ixnonex.aniverse.data.novel.NovelSource
import com.ixnonex.aniverse.util.UserPreferences
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NovelChapterPagingTest {
    /**
     * Advances the main looper in 50 ms steps until done() holds or 30 s pass; on timeout it just
     * returns and the assertion reports the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    @Test
    fun loadMoreAfterNovelFullsWholeOptionListAddsNoDuplicates() {
        val app = RuntimeEnvironment.getApplication()
        runBlocking { UserPreferences.saveActiveNovelSource(app, NovelSource.NOVEL_FULL.id) }
        val vm = MainViewModel(app)
        // The detail page gives novel id 7 and a two-page pagination. The option endpoint for id 7
        // lists both chapters at once, so page 2 brings nothing new.
        FakeHttp(
            "novelfull.com/ajax-chapter-option?novelId=7" to
                """<select><option value="/tale/chapter-1.html">Chapter 1</option><option value="/tale/chapter-2.html">Chapter 2</option></select>""",
            "novelfull.com/tale.html" to
                """<h3 class="title">Tale</h3><div id="rating" data-novel-id="7"></div><ul class="pagination"><li><a href="/tale.html?page=2">2</a></li></ul>""",
        ).installIn(vm.novelRepo.novelFull)
        FakeHttp().installIn(vm.novelRepo.novelFire)
        FakeHttp().installIn(vm.novelRepo.webNovel)
        vm.openNovelDetail("tale")
        idleUntil { vm.novelChapters.size == 2 && vm.novelChaptersMaxPage == 2 && !vm.novelChaptersLoading }
        vm.loadMoreNovelChapters("tale")
        idleUntil { vm.novelChaptersPage == 2 && !vm.novelChaptersLoading }
        assertEquals(listOf("tale/chapter-1", "tale/chapter-2"), vm.novelChapters.map { it.slug })
    }

    @Test
    fun resumingOneNovelWhileAnotherIsSelectedKeepsItsOwnTitle() {
        val app = RuntimeEnvironment.getApplication()
        runBlocking { UserPreferences.saveActiveNovelSource(app, NovelSource.NOVEL_FULL.id) }
        val vm = MainViewModel(app)
        FakeHttp("novelfull.com/archivist/chapter-2.html" to """<h2>Two</h2><div id="chapter-content"><p>Text</p></div>""")
            .installIn(vm.novelRepo.novelFull)
        vm.storage.recordNovelProgress(slug = "archivist", title = "The Archivist", cover = "a.png", lastChapterSlug = "archivist/chapter-1", lastChapterTitle = "One")
        // The selected novel differs from the one being read, so the saved title must come from
        // stored progress.
        vm.selectedNovel = NovelDetail(slug = "ledger", title = "Ledger of the Jade Merchant", cover = "l.png")
        vm.loadNovelChapter("archivist", "archivist/chapter-2")
        idleUntil { vm.activeChapterContent != null && !vm.chapterContentLoading }
        val item = vm.storage.getNovelHistoryItem("archivist")!!
        assertEquals("The Archivist" to "a.png", item.title to item.cover)
        assertEquals("archivist/chapter-2", item.lastChapterSlug)
    }
}
