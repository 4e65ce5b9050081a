/*
 * Scrapes a novel website's HTML pages into the app's novel list, detail, chapter and chapter-text
 * models. Each public method builds a URL from baseUrl, a slug and an optional page number, then
 * fetches and parses it through fetchHtml. List pages go through parseList, while detail, chapter
 * and content pages are read with their own selectors. getHome, getRankings and getLightNovels
 * reuse the other list methods instead of parsing anything themselves. Slugs are cut from hrefs by
 * dropping a leading slash and everything from ".html" on, and are later put back between baseUrl
 * and ".html" to fetch that page.
 */
package com.ixnonex.aniverse.data.novel

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * The default client gives up on connect or read after 20 seconds and follows redirects, so a
 * moved page is parsed from wherever it ends up.
 */
class NovelFullRepository(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
) : INovelSourceRepository {

    override val source = NovelSource.NOVEL_FULL
    private val baseUrl = "https://novelfull.com"
    private val userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    /**
     * The response status is not checked, so the body of any reply is parsed, and a missing body
     * becomes an empty document whose selectors find nothing. The request URL is passed to Jsoup
     * as the document's base URI.
     */
    private suspend fun fetchHtml(url: String): Document = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .header("Referer", baseUrl)
            .build()
        val response = client.newCall(request).execute()
        val html = response.body?.string().orEmpty()
        Jsoup.parse(html, url)
    }

    private fun parseList(doc: Document): List<NovelItem> {
        val results = mutableListOf<NovelItem>()
        // Rows with no title link, or whose slug or title comes out blank, are skipped, so an
        // unexpected page layout yields an empty list rather than an error.
        val items = doc.select(".list-truyen .row, .col-truyen-main .row, .row:has(.truyen-title)")
        for (el in items) {
            val linkEl = el.selectFirst("h3.truyen-title a, .truyen-title a") ?: continue
            // For example, an href of "/some-novel.html" becomes the slug "some-novel".
            val slug = linkEl.attr("href").removePrefix("/").substringBefore(".html").trim()
            if (slug.isBlank()) continue
            val title = linkEl.text().trim()
            if (title.isBlank()) continue
            
            val imgEl = el.selectFirst("img")
            // The cover is taken from src, or from data-src when src is blank. A relative value
            // such as "uploads/a.jpg" is prefixed with baseUrl and a slash, while "/uploads/a.jpg"
            // gets only baseUrl.
            var coverUrl = imgEl?.let { it.attr("src").ifBlank { it.attr("data-src") } } ?: ""
            if (coverUrl.isNotBlank() && !coverUrl.startsWith("http")) {
                coverUrl = baseUrl + (if (coverUrl.startsWith("/")) "" else "/") + coverUrl
            }

            val latestChapter = el.selectFirst(".text-info a")?.text()?.trim()
            val author = el.selectFirst(".author")?.text()?.trim()
            // With both parts present this reads like "Chapter 10 • Name". With one part it is
            // just that part, and with neither the empty string becomes null.
            val subtitle = listOfNotNull(latestChapter, author).joinToString(" • ").takeIf { it.isNotBlank() }

            results.add(
                NovelItem(
                    slug,
                    title,
                    coverUrl,
                    subtitle,
                    null,
                    source.id
                )
            )
        }
        return results
    }

    /**
     * The three lists are fetched one after another. Each failure is caught and becomes an empty
     * list, so the home screen still loads when one page fails. Rankings and popular share one
     * fetched list, and popular keeps only its first 15 items.
     */
    override suspend fun getHome(page: Int): NovelHomeData = withContext(Dispatchers.IO) {
        val popular = try { getPopular(page) } catch (_: Exception) { emptyList() }
        val latest = try { getLatest(page) } catch (_: Exception) { emptyList() }
        val recommended = try { getLightNovels(page) } catch (_: Exception) { emptyList() }

        NovelHomeData(
            rankings = popular,
            popular = popular.take(15),
            latest = latest,
            lightNovels = recommended
        )
    }

    override suspend fun getRankings(page: Int): List<NovelItem> {
        return getPopular(page)
    }

    override suspend fun getPopular(page: Int): List<NovelItem> {
        // Page 1 and below use the bare path with no page parameter.
        val url = if (page <= 1) "$baseUrl/most-popular" else "$baseUrl/most-popular?page=$page"
        return parseList(fetchHtml(url))
    }

    override suspend fun getLatest(page: Int): List<NovelItem> {
        val url = if (page <= 1) "$baseUrl/latest-release-novel" else "$baseUrl/latest-release-novel?page=$page"
        return parseList(fetchHtml(url))
    }

    override suspend fun getLightNovels(page: Int): List<NovelItem> {
        val url = if (page <= 1) "$baseUrl/genre/Fantasy" else "$baseUrl/genre/Fantasy?page=$page"
        val results = parseList(fetchHtml(url))
        // An empty genre page falls back to the popular list for the same page, which costs a
        // second request.
        return if (results.isNotEmpty()) results else getPopular(page)
    }

    override suspend fun search(query: String, page: Int): List<NovelItem> {
        // URLEncoder uses form encoding, so a space in the query becomes "+".
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val url = if (page <= 1) "$baseUrl/search?keyword=$encodedQuery" else "$baseUrl/search?keyword=$encodedQuery&page=$page"
        return parseList(fetchHtml(url))
    }

    /**
     * Returns null only when no title element is found. Any other missing field becomes null, an
     * empty string or an empty list.
     */
    override suspend fun getDetail(slug: String): NovelDetail? {
        val url = "$baseUrl/$slug.html"
        val doc = fetchHtml(url)
        
        val title = doc.selectFirst("h3.title, .title")?.text()?.trim() ?: return null
        val imgEl = doc.selectFirst(".book img, .info-holder img")
        var coverUrl = imgEl?.let { it.attr("src").ifBlank { it.attr("data-src") } } ?: ""
        if (coverUrl.isNotBlank() && !coverUrl.startsWith("http")) {
            coverUrl = baseUrl + (if (coverUrl.startsWith("/")) "" else "/") + coverUrl
        }

        // When several author links exist, their texts are joined with spaces into one string.
        val author = doc.select(".info div:has(h3:contains(Author)) a").text().trim().takeIf { it.isNotBlank() }
        val genres = doc.select(".info div:has(h3:contains(Genre)) a").map { it.text().trim() }
        val status = doc.select(".info div:has(h3:contains(Status)) a").text().trim().takeIf { it.isNotBlank() }
        
        val descParagraphs = doc.select(".desc-text p")
        // Paragraphs are separated by a blank line. If there are no p elements, or they hold only
        // whitespace, the container's whole text is used instead.
        val description = descParagraphs.joinToString("\n\n") { it.text().trim() }.ifBlank { doc.select(".desc-text").text().trim() }

        return NovelDetail(
            slug,
            title,
            coverUrl,
            author,
            null,
            status,
            null,
            null,
            genres,
            description,
            source = source.id
        )
    }

    /**
     * The option list from the AJAX endpoint holds every chapter, so the page argument is ignored
     * when it succeeds. Otherwise only the chapter links on the requested detail page are read.
     */
    override suspend fun getChapters(slug: String, page: Int): Pair<List<NovelChapter>, Int> {
        val url = "$baseUrl/$slug.html"
        val doc = fetchHtml(url)
        val chapters = mutableListOf<NovelChapter>()

        // Try getting the AJAX chapter list first
        val novelId = doc.selectFirst("#rating[data-novel-id]")?.attr("data-novel-id")
        if (!novelId.isNullOrBlank()) {
            // Any exception is swallowed so the page list can be tried. That fallback runs only if
            // no option was added before the failure.
            try {
                val ajaxUrl = "$baseUrl/ajax-chapter-option?novelId=$novelId"
                val ajaxDoc = fetchHtml(ajaxUrl)
                ajaxDoc.select("option").forEach { option ->
                    val chapSlug = option.attr("value").removePrefix("/").substringBefore(".html").trim()
                    val chapTitle = option.text().trim()
                    if (chapSlug.isNotBlank()) {
                        chapters.add(
                            NovelChapter(
                                slug = chapSlug,
                                title = chapTitle,
                                number = chapSlug.substringAfterLast("-", "")
                            )
                        )
                    }
                }
            } catch (_: Exception) { /* fallback to list */ }
        }

        // This is recorded before the fallback can fill the list, so it tells later code which
        // source produced the chapters.
        val fromOptions = chapters.isNotEmpty()
        if (chapters.isEmpty()) {
            // General list parsing with pagination support
            val targetUrl = if (page <= 1) "$baseUrl/$slug.html" else "$baseUrl/$slug.html?page=$page"
            // Page 1 reuses the document already fetched, which saves a second request.
            val targetDoc = if (targetUrl == url) doc else fetchHtml(targetUrl)
            val chapterEls = targetDoc.select(".list-chapter li a")
            for (el in chapterEls) {
                val chapSlug = el.attr("href").removePrefix("/").substringBefore(".html").trim()
                val chapTitle = el.text().trim()
                if (chapSlug.isNotBlank()) {
                    chapters.add(
                        NovelChapter(
                            slug = chapSlug,
                            title = chapTitle,
                            number = chapSlug.substringAfterLast("-", "")
                        )
                    )
                }
            }
        }

        // Parse total pages from pagination
        var totalPages = page
        // Pages are counted from the links on the first detail page, unless the option list gave
        // every chapter at once. The result is never less than the requested page.
        val pagLinks = if (fromOptions) emptyList<Element>() else doc.select(".pagination a")
        for (el in pagLinks) {
            val href = el.attr("href")
            // An href like "?page=7&x=1" gives 7. An href without "page=" keeps its whole text,
            // fails toIntOrNull and is skipped.
            val pageNum = href.substringAfter("page=").substringBefore("&").toIntOrNull()
            if (pageNum != null && pageNum > totalPages) {
                totalPages = pageNum
            }
        }

        // The second value is the highest page number found, or the requested page if no link
        // shows a higher one.
        return Pair(chapters, totalPages)
    }

    override suspend fun getChapterContent(novelSlug: String, chapterSlug: String): NovelChapterContent? {
        val url = "$baseUrl/$chapterSlug.html"
        val doc = fetchHtml(url)
        
        // When no heading is found, the chapter slug itself is used as the title.
        val chapterTitle = doc.selectFirst(".chapter-title, h2, h1")?.text()?.trim() ?: chapterSlug
        // Returns null when none of the content containers exist.
        val contentEl = doc.selectFirst("#chapter-content, .chapter-c, .chapter-content") ?: return null

        // Clean unneeded elements
        contentEl.select("script, style, iframe, .ads, .adsbygoogle").remove()
        
        // Parse into list of paragraphs
        val paragraphs = contentEl.select("p")
            .map { it.text().trim() }
            .filter { it.isNotBlank() }
            
        // The whole-text fallback keeps the line breaks in text nodes, so each non-blank line
        // becomes one paragraph.
        val final = if (paragraphs.isEmpty()) {
            // If no paragraphs, split the whole text into lines
            contentEl.wholeText().lines().map { it.trim() }.filter { it.isNotBlank() }
        } else {
            paragraphs
        }

        // Extract next/prev chapter links
        val prevLink = doc.selectFirst("#prev_chap, a:contains(Prev)")
            ?.attr("href")
            ?.removePrefix("/")
            ?.substringBefore(".html")
            ?.takeIf { it.isNotBlank() && !it.contains("javascript") }
            
        // Jsoup's :contains ignores case. Hrefs containing "javascript", as used for disabled
        // buttons, are dropped, so the first or last chapter gets a null link.
        val nextLink = doc.selectFirst("#next_chap, a:contains(Next)")
            ?.attr("href")
            ?.removePrefix("/")
            ?.substringBefore(".html")
            ?.takeIf { it.isNotBlank() && !it.contains("javascript") }

        // The novel slug is passed through unchanged, because the URL was built from the chapter
        // slug alone.
        return NovelChapterContent(
            novelSlug = novelSlug,
            chapterSlug = chapterSlug,
            title = chapterTitle,
            paragraphs = final,
            prevChapterSlug = prevLink,
            nextChapterSlug = nextLink
        )
    }
}
