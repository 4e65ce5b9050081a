/*
 * Checks the three novel repositories and the unified one that falls back between them, with no
 * network. serving builds an OkHttp client whose interceptor answers each URL from a map of HTML
 * pages and logs every request. The tests parse details, chapter lists, page counts and chapter
 * content from those pages. The unified case shares one client that holds only
 * NovelFireRepository's pages, so the other sources get 404s.
 */
package com.ixnonex.aniverse.data.novel

import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NovelRepositoriesTest {
    /**
     * Holds every URL the fake client was asked for, in order; the unified test checks that a
     * source was tried.
     */
    private val requested = mutableListOf<String>()

    /** The repositories' own client seam: pages are answered by URL, anything else is a 404. */
    private fun serving(pages: Map<String, String>) = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.toString()
        requested += url
        // The lookup uses the full URL string, query included, so a repository must request
        // exactly the mapped URL, and anything else gets an empty 404.
        val html = pages[url]
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
            .code(if (html != null) 200 else 404).message("")
            .body((html ?: "").toResponseBody("text/html".toMediaType())).build()
    }.build()

    /**
     * These pages serve NovelFireRepository's own test and the unified test.
     */
    private val fire = mapOf(
        "https://novelfire.net/book/fire" to """
            <h1 class="novel-title">Fire Book</h1><figure class="cover"><img data-src="/img/f.jpg"></figure>
            <div class="header-stats"><span>120 Chapters</span><span>1.2M Views</span><span>Status Ongoing</span></div>
            <div class="categories"><a>Action</a><a> </a><a>Drama</a></div>
            <div class="summary"><div class="content">Summary A long tale.</div></div>
            <nav class="links"><a href="/book/fire/chapter-1?ref=x">Read</a></nav>""",
        "https://novelfire.net/book/fire/chapters?page=1" to """
            <ul><li><a href="/book/fire/chapter-1">Ch 1</a></li><li><a href="https://novelfire.net/book/fire/chapter-2?x=1">Ch 2</a></li></ul>
            <ul class="pagination"><li><a href="?page=3">3</a></li><li><a href="?page=next">»</a></li></ul>""",
        "https://novelfire.net/book/fire/chapter-5" to """
            <h1>Chapter 5</h1><div id="content"><p>NovelFire.net ads</p><p>Text</p><script>x()</script></div>""",
    )

    @Test
    fun novelFullDetailChaptersAndContent() = runBlocking {
        val repo = NovelFullRepository(serving(mapOf(
            "https://novelfull.com/my-novel.html" to """
                <div class="book"><img src="uploads/c.jpg"></div><h3 class="title">My Novel</h3>
                <div class="info"><div><h3>Author:</h3><a>Ann</a></div><div><h3>Genre:</h3><a>Action</a><a>Drama</a></div>
                <div><h3>Status:</h3><a>Ongoing</a></div></div>
                <div class="desc-text"><p>One.</p><p>Two.</p></div><div id="rating" data-novel-id="42"></div>
                <ul class="pagination"><li><a href="/my-novel.html?page=7&x=1">Last</a></li></ul>""",
            "https://novelfull.com/ajax-chapter-option?novelId=42" to
                """<select><option value="/my-novel-chapter-1.html">Chapter 1</option><option value="/my-novel-chapter-2.html">Chapter 2</option></select>""",
            "https://novelfull.com/my-novel-chapter-2.html" to """
                <h2 class="chapter-title">Chapter 2</h2><div id="chapter-content"><script>ad()</script><p>Hello</p><p> </p><p>World</p></div>
                <a id="prev_chap" href="/my-novel-chapter-1.html">Prev</a><a id="next_chap" href="javascript:void(0)">Next</a>""",
        )))
        // The relative cover "uploads/c.jpg" is resolved against the site root.
        val detail = repo.getDetail("my-novel")!!
        assertEquals("My Novel", detail.title)
        assertEquals("https://novelfull.com/uploads/c.jpg", detail.cover)
        assertEquals("Ann", detail.author)
        assertEquals(listOf("Action", "Drama"), detail.genres)
        // Synopsis paragraphs are joined with a blank line.
        assertEquals("One.\n\nTwo.", detail.synopsis)
        assertEquals("novelfull", detail.source)

        // The chapter list is fetched by novel id 42, which is read from the rating element's
        // data-novel-id.
        val (chapters, pages) = repo.getChapters("my-novel", 1)
        assertEquals(listOf("my-novel-chapter-1", "my-novel-chapter-2"), chapters.map { it.slug })
        // Chapter numbers come from the "Chapter N" option text.
        assertEquals(listOf("1", "2"), chapters.map { it.number })
        // The option list holds every chapter, so the detail page's pagination gives no more pages.
        assertEquals(1, pages)

        val content = repo.getChapterContent("my-novel", "my-novel-chapter-2")!!
        assertEquals("Chapter 2", content.title)
        // The script and the blank paragraph are dropped.
        assertEquals(listOf("Hello", "World"), content.paragraphs)
        assertEquals("my-novel-chapter-1", content.prevChapterSlug)
        // A javascript: href on the next link gives no slug.
        assertNull(content.nextChapterSlug)
        // A page without a chapter body is no content.
        assertNull(repo.getChapterContent("my-novel", "missing"))
    }

    @Test
    fun novelFireDetailChaptersAndNeighbouringChapters() = runBlocking {
        val repo = NovelFireRepository(serving(fire))
        val detail = repo.getDetail("fire")
        assertEquals("Fire Book", detail.title)
        // The cover comes from the lazy-load data-src attribute, resolved against the site root.
        assertEquals("https://novelfire.net/img/f.jpg", detail.cover)
        assertEquals("120 Chapters", detail.chaptersCount)
        assertEquals("1.2M Views", detail.views)
        // The "Status " label is removed from the stat.
        assertEquals("Ongoing", detail.status)
        // The blank category is dropped.
        assertEquals(listOf("Action", "Drama"), detail.genres)
        // The leading "Summary " is removed.
        assertEquals("A long tale.", detail.synopsis)
        // The query on the read link is dropped from the slug.
        assertEquals("chapter-1", detail.firstChapterSlug)

        val (chapters, pages) = repo.getChapters("fire", 1)
        assertEquals(listOf("chapter-1", "chapter-2"), chapters.map { it.slug })
        assertEquals(listOf("Ch 1", "Ch 2"), chapters.map { it.title })
        // The page count is the highest number among the pagination links, 3; "next" isn't a
        // number and is ignored.
        assertEquals(3, pages)

        // Without prev/next links the neighbours come from the chapter number.
        val content = repo.getChapterContent("fire", "chapter-5")
        // The paragraph advertising the site and the script are removed, leaving only "Text".
        assertEquals(listOf("Text"), content.paragraphs)
        // From chapter-5 the neighbours are chapter-4 and chapter-6.
        assertEquals("chapter-4", content.prevChapterSlug)
        assertEquals("chapter-6", content.nextChapterSlug)
        // A not-found page is no detail, so the unified repository goes on to another source.
        assertTrue(runCatching { repo.getDetail("missing") }.isFailure)
    }

    @Test
    fun webNovelListsFallBackToTheServerCover() = runBlocking {
        val repo = WebNovelRepository(serving(mapOf("https://novelfire.net/sort/latest-novel" to """
            <div class="novel-item"><a href="/book/web-one?ref=1"><img src="data:image/png;base64,AAAA"></a>
            <h4 class="novel-title">Web One</h4><span class="author">Bo</span></div>""")))
        val item = repo.getLatest(1).single()
        assertEquals("web-one", item.slug)
        assertEquals("Web One", item.title)
        // A data: image isn't kept as the cover. The site's server-1/<slug>.jpg path takes its
        // place.
        assertEquals("https://novelfire.net/server-1/web-one.jpg", item.cover)
        // The author text fills stats.
        assertEquals("Bo", item.stats)
        assertEquals("webnovel", item.source)
    }

    @Test
    fun webNovelDetailChaptersContentAndPages() = runBlocking {
        val repo = WebNovelRepository(serving(mapOf(
            "https://novelfire.net/book/web" to """<h1>Web Book</h1><div class="intro"><p>First.</p><p>Second.</p></div>""",
            "https://novelfire.net/book/web/chapters?page=1" to """
                <a href="/book/web">Web Book</a><a href="/book/web/chapters">Chapters</a><a href="/book/other/chapter-9">Other 9</a>
                <ul><li><a href="/book/web/chapter-1">Ch 1</a></li><li><a href="/book/web/chapter-2">Ch 2</a></li></ul>
                <ul class="pagination"><li><a href="?page=2">2</a></li><li><a href="?page=3">3</a></li></ul>""",
            "https://novelfire.net/book/web/chapter-1" to """<h1>Ch 1</h1><div class="content"><p>Line one</p><p>Line two</p></div>""",
            "https://novelfire.net/search?keyword=web&page=2" to """<div class="novel-item"><a href="/book/web"><h4 class="novel-title">Web Book</h4></a></div>""",
        )))
        // Without a description block the synopsis is the first paragraphs.
        assertEquals("First.\n\nSecond.", repo.getDetail("web").synopsis)
        assertTrue(runCatching { repo.getDetail("missing") }.isFailure)

        val (chapters, pages) = repo.getChapters("web", 1)
        // Only links of the form /book/web/chapter-N count, so the links to the book, its chapter
        // index and another book's chapter are skipped. Slugs keep the book part.
        assertEquals(listOf("web/chapter-1", "web/chapter-2"), chapters.map { it.slug })
        assertEquals(listOf("1", "2"), chapters.map { it.number })
        assertEquals(3, pages)

        assertEquals(listOf("Line one", "Line two"), repo.getChapterContent("web", "web/chapter-1").paragraphs)
        // Search sends the keyword and page number as query parameters.
        assertEquals(listOf("web"), repo.search("web", 2).map { it.slug })
    }

    @Test
    fun unifiedFallsBackToTheOtherSourcesWhenTheActiveOneHasNothing() = runBlocking {
        val client = serving(fire)
        // All three sources share one client that has only NovelFireRepository's pages.
        val repo = UnifiedNovelRepository(NovelFullRepository(client), NovelFireRepository(client), WebNovelRepository(client))
        assertEquals(NovelSource.NOVEL_FULL, repo.source)

        // The active NovelFullRepository asks for its own chapter page and gets a 404, so the
        // content comes from the next source.
        val content = repo.getChapterContent("fire", "chapter-5")
        assertEquals("Chapter 5", content?.title)
        assertEquals(true, requested.contains("https://novelfull.com/chapter-5.html"))

        // The chapter list also falls through to the second source, giving two chapters and three
        // pages.
        val (chapters, pages) = repo.getChapters("fire", 1)
        assertEquals(2, chapters.size)
        assertEquals(3, pages)

        repo.setSource(NovelSource.NOVEL_FIRE)
        assertEquals(NovelSource.NOVEL_FIRE, repo.source)
    }
}
