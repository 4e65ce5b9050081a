/*
 * Runs the manga home, detail and reader screens and the gallery saver under Robolectric, against
 * an in-process HTTP server that answers as the manga worker. startMangaWorker binds that server
 * to a free loopback port, answers each request through reply by the query's action prefix, and
 * points DynamicConfigManager's manga worker origin at it. MangaWorkerRules starts the server
 * before each test and stops it after, and chains the host activity rule outside the compose rule.
 * Each test composes a screen with a real MainViewModel, waits for text built from the server's
 * data, clicks through it, then checks the callbacks it recorded and the view model's state.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixnonex.aniverse.data.config.DynamicConfigManager
import com.ixnonex.aniverse.util.UserPreferences
import com.ixnonex.aniverse.viewmodel.MainViewModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * series is the manga id that the detail route wraps and the reader opens; ch2 is the chapter id
 * that reply gives to chapter number 2.
 */
private const val series = "01J5Z8ABCDEFGHJKMNPQRSTVWX"
private const val ch2 = "01J5Z8CH2DEFGHJKMNPQRSTVWX"

/**
 * Matches only the start of the raw query, so any parameters after the action are ignored. An
 * unknown action yields an empty string, which the handler turns into a 404.
 */
private fun reply(query: String): String = when {
    query.startsWith("action=info") -> """{"info":{"title":"Solo Story","genres":["Action"]}}"""
    // 60 chapters, newest first; chapter 2 carries the id the reader test opens.
    query.startsWith("action=chapters") -> (60 downTo 1).joinToString(",", "[", "]") { n ->
        """{"chapterId":"${if (n == 2) ch2 else "c$n"}","number":"$n"}"""
    }
    // Three pages, so the reader's counter reads "1 / 3" and saved history holds a page count of
    // 3.
    query.startsWith("action=pages") -> """["https://img.test/1.jpg","https://img.test/2.jpg","https://img.test/3.jpg"]"""
    // The home test expects clicks here to report "wc_B", and expects the search hit "S1" to
    // report "wc_S1".
    query.startsWith("action=home") -> """{"trending":[{"id":"A","title":"Trend A"}],"latest":[{"id":"wc_B","title":"Latest B"}]}"""
    query.startsWith("action=search") -> """{"results":[{"id":"S1","title":"Found One"}]}"""
    else -> ""
}

/** A local manga worker, set as the app's manga worker origin. */
private fun startMangaWorker(): HttpServer {
    // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { ex ->
        val body = reply(ex.requestURI.rawQuery.orEmpty()).toByteArray()
        // A length of -1 sends headers with no body for the 404; otherwise the body's exact byte
        // count is declared.
        ex.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
    server.start()
    // The origin names the port the system actually chose. It must be set before any view model
    // loads, which holds because @Before runs ahead of each test body.
    DynamicConfigManager.updateWorkerConfigs(mapOf("manga_worker_origin" to "http://localhost:${server.address.port}"))
    return server
}

/** The compose host and the local manga worker that both manga test classes run against. */
abstract class MangaWorkerRules(protected val rule: ComposeContentTestRule) {
    /**
     * Assigned in startWorker. stopWorker reads it, so the two run as a pair around every test.
     */
    private lateinit var server: HttpServer
    /**
     * The host activity rule is the outer one, so it is in place before the compose rule launches
     * its activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    @Before
    fun startWorker() { server = startMangaWorker() }

    @After
    fun stopWorker() = server.stop(0)

    /**
     * Polls for up to 45 seconds until some node shows exactly this text, and fails with a timeout
     * otherwise.
     */
    protected fun waitForText(text: String) = rule.waitUntil(45_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }
}

// Manga home against a local manga worker. Its own class: after its typed search, a later
// compose test in the same sandbox never idles when effects run on a test dispatcher.
@Config(qualifiers = "w400dp-h4000dp")
@RunWith(RobolectricTestRunner::class)
class MangaHomeScreenTest : MangaWorkerRules(createComposeRule()) {
    @Test
    fun homeOpensRailsSearchContinueAndBookmarks() {
        // Each callback appends here in the order it fires, and the final assertion checks that
        // exact order.
        val opened = mutableListOf<String>()
        lateinit var vm: MainViewModel
        rule.setContent {
            vm = viewModel()
            MangaHomeScreen(vm, onMangaClick = { opened += it }, onMangaReaderOpen = { m, c -> opened += "$m:$c" }, onDownloads = { opened += "downloads" })
        }
        waitForText("Latest B")
        rule.onAllNodesWithText("Latest B")[0].performClick()
        // History and a bookmark are added only after the first load, so the home screen
        // recomposes with "Hist Title" and "Marked One" in its rails.
        rule.runOnIdle {
            vm.recordMangaProgress("M9", "Hist Title", chapterId = "c5", chapterNumber = "5")
            vm.toggleMangaBookmark("BM1", "Marked One")
        }
        // A tap on the history card reports the manga id "M9"; the Resume icon reports "M9:c5",
        // built from the recorded chapter id.
        rule.onAllNodesWithText("Hist Title")[0].performClick()
        rule.onAllNodesWithContentDescription("Resume")[0].performClick()
        rule.onAllNodesWithText("Marked One")[0].performClick()
        rule.onNodeWithContentDescription("Downloads").performClick()
        // The search field is found as the node that accepts text input; typing "solo" sends the
        // search request whose hit is "Found One".
        rule.onNode(hasSetTextAction()).performTextInput("solo")
        waitForText("Found One")
        rule.onAllNodesWithText("Found One")[0].performClick()
        assertEquals(listOf("wc_B", "M9", "M9:c5", "BM1", "downloads", "wc_S1"), opened)
    }
}

// Manga detail and reader against a local manga worker.
// A tall screen keeps all 50 chapter rows of a page composed.
// Effects run on the main thread, so a load that resumes from an IO thread never composes there.
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "w400dp-h4000dp")
@RunWith(RobolectricTestRunner::class)
class MangaScreensTest : MangaWorkerRules(createComposeRule(StandardTestDispatcher())) {
    @Test
    fun detailLoadsChaptersAndReadsDownloadsBookmarksShares() {
        val read = mutableListOf<String>()
        lateinit var vm: MainViewModel
        rule.setContent {
            vm = viewModel()
            // The route carries the series id between a "wc_" prefix and a title slug. The
            // assertions below show that reads and bookmarks use the bare series id.
            MangaDetailScreen(vm, "wc_${series}_Solo-Story", onBack = {}, onReadChapter = { m, c -> read += "$m:$c" })
        }
        // The header counts all 60 chapters, while only one page of 50 rows is drawn, which is why
        // the "+50" button exists below.
        waitForText("Chapters (60)")
        rule.onNodeWithText("Bookmark").performClick()
        rule.onNodeWithContentDescription("Share").performClick()
        // Chapter 1 is clickable among the first 50 rows, so the list starts from the lowest
        // number.
        rule.onAllNodesWithText("Chapter 1")[0].performClick()
        // The first Download icon queues chapter c1; its task key ends with ":c1".
        rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Download"))[0].performClick()
        rule.onNodeWithText("Load More Chapters (+50)").assertExists()
        rule.runOnIdle {
            assertEquals(listOf("$series:c1"), read)
            assertTrue(vm.isMangaBookmarked(series))
            // The series bookmark's latest chapter is the newest, not the first listed.
            assertEquals("60", vm.mangaBookmarks.first { it.mangaId == series }.latestChapter)
            assertTrue(vm.downloadManager.mangaTasks.value.keys.any { it.endsWith(":c1") })
            // Share starts a chooser, and Robolectric records the started intent on the shadow
            // application.
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(android.content.Intent.ACTION_CHOOSER, started.action)
        }
    }

    @Test
    fun readerSwitchesChapterAndSavesSettings() {
        val changed = mutableListOf<String>()
        lateinit var vm: MainViewModel
        rule.setContent {
            vm = viewModel()
            MangaReaderScreen(vm, series, ch2, onExit = {}, onChapterChanged = { changed += it })
        }
        // The counter appears once the three pages from reply are loaded.
        waitForText("1 / 3")
        rule.onNodeWithContentDescription("Reader settings").performClick()
        rule.onNodeWithText("Paged").performClick()
        rule.onNodeWithContentDescription("Chapters").performClick()
        waitForText("Chapter 1")
        // Switching chapters from the sheet reports the new chapter id, here "c1".
        rule.onAllNodesWithText("Chapter 1")[0].performClick()
        rule.runOnIdle { assertEquals(listOf("c1"), changed) }
        // The mode is written to DataStore off the main thread.
        rule.waitUntil(10_000) {
            // Reads the stored mode on each poll until the write lands or 10 seconds pass.
            runBlocking { UserPreferences.getMangaReaderMode(RuntimeEnvironment.getApplication()).first() } == "HORIZONTAL_PAGED"
        }
    }

    @Test
    fun readerSavesProgressOnExit() {
        // Setting this to false removes the reader from composition, and the assertions that
        // follow expect progress to be saved when it leaves.
        var open by mutableStateOf(true)
        lateinit var vm: MainViewModel
        rule.setContent {
            vm = viewModel()
            if (open) MangaReaderScreen(vm, series, ch2, onExit = {}, onChapterChanged = {})
        }
        waitForText("1 / 3")
        rule.runOnIdle { open = false }
        rule.runOnIdle {
            val item = vm.getMangaHistoryItem(series)
            assertEquals(ch2, item?.chapterId)
            // The page count comes from the three page URLs the server returns.
            assertEquals(3, item?.pageCount)
        }
    }

    @Test
    fun savedPageGoesToPicturesZenkai() {
        val app = RuntimeEnvironment.getApplication()
        // Writes a three-byte file in the cache directory to serve as the page image.
        val page = File(app.cacheDir, "page_1.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Robolectric cannot close the MediaStore stream on this JDK, so only the row is checked.
        runCatching { runBlocking { saveMangaPageToGallery(app, "file://${page.path}", "Solo Story", 0, emptyMap()) } }
        val insert = shadowOf(app.contentResolver).insertStatements.last()
        assertEquals("Pictures/Zenkai", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // The display name begins with the title and "page_1" for page index 0; its last
        // underscore-separated part is dropped before comparing.
        assertEquals("Solo Story_page_1", insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME).substringBeforeLast('_'))
        // A bare path that names no existing file must make the save fail.
        val missing = runCatching { runBlocking { saveMangaPageToGallery(app, "/nope/page.png", "X", 0, emptyMap()) } }
        assertTrue(missing.isFailure)
    }
}
