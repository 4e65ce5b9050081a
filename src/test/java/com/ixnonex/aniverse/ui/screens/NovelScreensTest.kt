package com.ixnonex.aniverse.ui.screens

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixnonex.aniverse.data.CurrentActivityMode
import com.ixnonex.aniverse.data.FakeHttp
import com.ixnonex.aniverse.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h2000dp")
class NovelScreensTest {
    val rule = createComposeRule()

    private val hostActivity = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostActivity).around(rule)

    private fun row(slug: String, title: String) =
        """<div class="row"><img src="/c/$slug.jpg"><h3 class="truyen-title"><a href="/$slug.html">$title</a></h3></div>"""

    private val novelFull = FakeHttp(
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

    /** A view model whose novel sources answer from [novelFull] (the others answer 404). */
    private fun model(): MainViewModel {
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        novelFull.installIn(vm.novelRepo.novelFull)
        FakeHttp().installIn(vm.novelRepo.novelFire)
        FakeHttp().installIn(vm.novelRepo.webNovel)
        return vm
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) { condition() }

    @Test
    fun readerShowsTheChapterNavigatesRecordsProgressAndKeepsSettingsAndBookmarks() { // N9, N10, N11, N7 (reader)
        val vm = model()
        val events = mutableListOf<String>()
        rule.setContent { NovelReaderScreen(model = vm, novelSlug = "my-novel", chapterSlug = "my-novel-chapter-2", onExit = { events += "exit" }, onChapterChanged = { events += it }) }
        waitFor { vm.activeChapterContent != null }
        rule.onNodeWithText("World", substring = true).assertExists()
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
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        assertFalse(vm.novelReaderSettings.isContinuousScroll)
    }

    @Test
    fun leavingTheReaderReturnsTheActivityModeToExploring() { // M12 (novel reader)
        val vm = model()
        val open = mutableStateOf(true)
        rule.setContent { if (open.value) NovelReaderScreen(model = vm, novelSlug = "my-novel", chapterSlug = "my-novel-chapter-2", onExit = {}, onChapterChanged = {}) }
        rule.waitForIdle()
        assertEquals(CurrentActivityMode.READING_NOVEL, vm.currentActivityMode)
        open.value = false
        rule.waitForIdle()
        assertEquals(CurrentActivityMode.EXPLORING_APP, vm.currentActivityMode)
    }
}
