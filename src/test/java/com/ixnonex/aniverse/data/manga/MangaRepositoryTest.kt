/*
 * Drives MangaRepository against a loopback server that stands in for the manga worker, which
 * DynamicConfigManager is pointed at. reply chooses a canned JSON body from the action query
 * parameter and records every raw query, so the tests can check both the parsed results and the
 * exact requests sent. Further cases call the id-cleaning, slug, volume and HTML-parsing helpers
 * directly with no server involved.
 */
package com.ixnonex.aniverse.data.manga

import com.ixnonex.aniverse.data.config.DynamicConfigManager
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MangaRepositoryTest {
    private val series = "01J5Z8ABCDEFGHJKMNPQRSTVWX"
    private val ch2 = "01J5Z8CH2DEFGHJKMNPQRSTVWX"
    private val ch10 = "01J5Z8CH10EFGHJKMNPQRSTVWX"
    private lateinit var server: HttpServer
    /**
     * Holds the raw query of every request. Access is synchronized because the server's handler
     * thread appends while the test thread reads.
     */
    private val actions = mutableListOf<String>()

    // The manga worker, answering in the shapes MangaRepository asks for (?action=…).
    private fun reply(query: String): String = when {
        query.startsWith("action=info") -> """{"info":{"title":"Solo Story","genres":["Action","Drama"],"status":"Ongoing"}}"""
        query.startsWith("action=chapters") -> """[
            {"chapterId":"wc_chapter_$ch10","number":"10","title":"Vol. 3"},
            {"chapterId":"https://weebcentral.com/chapters/$ch2","number":"2","releaseDate":"2024-01-31"},
            {"chapterId":"x_extra","number":"Extra","title":"null"}]"""
        query.startsWith("action=pages") -> """{"pages":[],"images":[{"src":"https://img.test/1.jpg"},"https://img.test/2.png","/rel.jpg"]}"""
        query.startsWith("action=home") -> """{"trending":[{"id":"A","title":"T &amp; A","chapter":"5"},{"id":"A","title":"dup"}],
            "latest":[{"id":"wc_B","title":"Latest B","updated":"2h ago"}]}"""
        query.startsWith("action=search") -> """{"results":[{"id":"S1","title":"Found"}]}"""
        else -> ""
    }

    @Before
    fun startWorker() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val q = ex.requestURI.rawQuery.orEmpty()
            synchronized(actions) { actions += q }
            val body = reply(q).toByteArray()
            // -1 declares that no body follows.
            ex.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        DynamicConfigManager.updateWorkerConfigs(mapOf("manga_worker_origin" to "http://localhost:${server.address.port}"))
    }

    @After
    fun stopWorker() = server.stop(0)

    @Test
    fun detailsChaptersAndPagesComeFromTheWorker() = runBlocking {
        // The wc_ form holding the series id and a slug is reduced to the bare id before the info
        // call, as the logged query shows.
        val (id, info, chapters) = MangaRepository.resolveMangaDetails("wc_${series}_Solo-Story")
        assertEquals(series, id)
        assertEquals("Solo Story", info?.title)
        assertEquals(listOf("Action", "Drama"), info?.genres)
        // Numeric chapters sort ascending, the non-numeric one goes last; ids are cleaned.
        assertEquals(listOf("2", "10", "Extra"), chapters.map { it.number })
        // Both the wc_chapter_ prefix and the full chapter URL reduce to the id, while x_extra,
        // which is in neither form, is kept unchanged.
        assertEquals(listOf(ch2, ch10, "x_extra"), chapters.map { it.chapterId })
        assertEquals("2024-01-31", chapters[0].releaseDate)
        assertEquals("https://weebcentral.com/chapters/$ch2", chapters[0].url)
        // Chapter 2 has no title and gets a derived volume covering chapters 1-25, chapter 10
        // takes "Vol. 3" from its title, and "Extra" gets none.
        assertEquals(listOf("Vol. 1 (Ch. 1-25)", "Vol. 3", null), chapters.map { it.volume })
        // The literal text "null" counts as no title.
        assertNull(chapters[2].title)
        assertEquals(true, actions.any { it == "action=info&id=$series" })

        // The first key that yields http URLs wins; relative entries are dropped.
        assertEquals(listOf("https://img.test/1.jpg", "https://img.test/2.png"), MangaRepository.getPages("wc_chapter_$ch2"))
        assertEquals(true, actions.any { it == "action=pages&chapterId=$ch2" })
    }

    @Test
    fun homeAndSearchCardsArePrefixedAndDeduplicated() = runBlocking {
        val home = MangaRepository.getHome()
        // "A" gains the wc_ prefix, and the second card with the same id is dropped.
        assertEquals(listOf("wc_A"), home.trending.map { it.id })
        // The HTML entity &amp; is decoded in the title.
        assertEquals("T & A", home.trending[0].title)
        assertEquals("5", home.trending[0].chapter)
        assertEquals("2h ago", home.latest[0].updated)
        // Without "newRelease", the latest cards stand in.
        assertEquals(home.latest, home.newRelease)
        // The query is trimmed before it is sent.
        assertEquals(listOf("wc_S1"), MangaRepository.search("  found ").map { it.id })
        assertEquals(true, actions.contains("action=search&q=found"))
    }

    @Test
    fun idsAreCleanedFromEveryForm() {
        // From a full series URL, the id is the path segment after /series/, without the trailing
        // slug or query.
        assertEquals(series, MangaRepository.cleanWeebId("https://weebcentral.com/series/$series/Solo-Story?x=1"))
        assertEquals(series, MangaRepository.cleanWeebId("wc_${series}_Solo-Story"))
        // The md_ prefix is removed and the id is cut at the next _ or /.
        assertEquals("abc", MangaRepository.cleanWeebId("md_abc_def/x"))
        assertEquals(ch2, MangaRepository.cleanChapterId("wc_chapter_$ch2#top"))
        // An id this short comes back unchanged once its prefix is removed.
        assertEquals("short", MangaRepository.cleanChapterId("wc_chapter_short"))
        // Hyphens in the slug segment become spaces.
        assertEquals("Solo Story", MangaRepository.extractSlugTitle("/series/$series/Solo-Story"))
        // Chapter 0.5 gets no volume, while chapter 2 above gets the derived 1-25 volume.
        assertNull(MangaRepository.extractVolume("Chapter 0.5", "0.5"))
    }

    @Test
    fun seriesPageScrapeSkipsLoginLinksAndNumbersByLabel() {
        val html = """
            <a href="/chapters/$ch2">Login to read</a>
            <a href="https://weebcentral.com/chapters/$ch10"><span>Chapter 10</span> - The End <time>May 3, 2024</time></a>
        """
        // The first link points at a chapter, but its text is a login prompt, so it is skipped.
        val parsed = MangaRepository.parseChaptersFromHtml(html)
        assertEquals(1, parsed.size)
        // The number comes from the "Chapter 10" label, not from the id.
        assertEquals("10", parsed[0].number)
        // The title joins the text after the label, including the time element's text, and drops
        // the dash separator.
        assertEquals("The End May 3, 2024", parsed[0].title)
        assertEquals("May 3, 2024", parsed[0].releaseDate)
    }
}
