/*
 * Scrapes a novel website over HTTP and turns its HTML pages into the app's novel lists, novel
 * details, chapter lists and chapter text. Every public method builds a page URL from baseUrl,
 * loads it through fetchHtml and reads it with Jsoup CSS selectors, and the list pages share
 * parseNovelList. Novels and chapters are keyed by slugs cut from the part of an href after
 * "/book/". The detail and chapter methods strip that same prefix from their inputs, so they
 * accept either a full path or a bare slug. Several methods fall back to a second page or selector
 * when the first one yields nothing, and getHome turns each failing section into an empty list.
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

/**
 * The client can be injected; the default gives up after 20 seconds to connect or 20 seconds
 * between reads, and follows redirects.
 */
class WebNovelRepository(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
) : INovelSourceRepository {

    override val source = NovelSource.WEB_NOVEL

    private val baseUrl = "https://novelfire.net"
    private val userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    /**
     * Runs the blocking execute call on the IO dispatcher and sends browser-like headers. Passing
     * url to Jsoup sets the document's base URI. Non-2xx codes throw, so each caller's try/catch
     * or fallback decides what an unreachable page means.
     */
    private suspend fun fetchHtml(url: String): Document = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .header("Referer", baseUrl)
            .build()
        val response = client.newCall(request).execute()
        // A not-found or error page is no content, so callers can fall back to other sources.
        if (!response.isSuccessful) { response.close(); throw IllegalStateException("HTTP ${response.code}") }
        Jsoup.parse(response.body!!.string(), url)
    }

    /**
     * Several alternative container selectors are tried at once, so one parser serves the sort,
     * genre and search pages. Items with no "/book/" link, a blank slug or a blank title are
     * dropped. Only the first item seen for each slug is kept, in page order.
     */
    private fun parseNovelList(doc: Document): List<NovelItem> {
        val list = mutableListOf<NovelItem>()
        val items = doc.select(".novel-item, .item, .col-truyen-main .row, .row:has(a[href*='/book/']), li:has(a[href*='/book/'])")
        for (item in items) {
            val a = item.selectFirst("a[href*='/book/']") ?: continue
            val href = a.attr("href")
            // The slug is cut from the href, for example "/book/my-novel?ref=x#top" gives
            // "my-novel". A link such as "/book/my-novel/chapters" contains "chapters" and is
            // skipped on the next line, so chapter-list links do not become novels.
            val slug = href.substringAfter("/book/").substringBefore("?").substringBefore("#").trim()
            if (slug.isBlank() || slug.contains("chapters")) continue
            if (list.any { it.slug == slug }) continue

            val titleEl = item.selectFirst(".novel-title, .title, h3, h4") ?: a
            val title = titleEl.text().trim()
            if (title.isBlank()) continue

            val imgEl = item.selectFirst("img")
            var cover = imgEl?.let { it.attr("src").ifBlank { it.attr("data-src") } } ?: ""
            if (cover.isBlank() || cover.contains("base64") || cover.endsWith(".svg")) {
                cover = "$baseUrl/server-1/${slug}.jpg"
            } else if (!cover.startsWith("http")) {
                cover = if (cover.startsWith("//")) "https:$cover" else "$baseUrl/$cover"
            }

            val author = item.selectFirst(".author, .g_author, .book-author")?.text()?.trim()?.let { "$it" }
            list.add(
                NovelItem(
                    slug = slug,
                    title = title,
                    cover = cover,
                    stats = author,
                    source = source.id
                )
            )
        }
        return list
    }

    /**
     * The three sections are fetched one after another, and each is guarded on its own, so one
     * failing page still leaves the other sections filled. Rankings are the first 15 popular
     * items; getRankings is not called here.
     */
    override suspend fun getHome(page: Int): NovelHomeData = withContext(Dispatchers.IO) {
        val popular = try { getPopular(page) } catch (e: Exception) { emptyList() }
        val latest = try { getLatest(page) } catch (e: Exception) { emptyList() }
        val lightNovels = try { getLightNovels(page) } catch (e: Exception) { emptyList() }
        val spotlight = popular.take(15)
        NovelHomeData(
            rankings = spotlight,
            popular = popular,
            latest = latest,
            lightNovels = lightNovels
        )
    }

    override suspend fun getRankings(page: Int): List<NovelItem> {
        // Page 1 uses the bare sort URL and later pages add "?page=N". If the page parses to
        // nothing, the list falls back to getPopular for the same page.
        val url = if (page <= 1) "$baseUrl/sort/top-rated-novel" else "$baseUrl/sort/top-rated-novel?page=$page"
        val doc = fetchHtml(url)
        val items = parseNovelList(doc)
        if (items.isNotEmpty()) return items
        return getPopular(page)
    }

    override suspend fun getPopular(page: Int): List<NovelItem> {
        val url = if (page <= 1) "$baseUrl/sort/popular-novel" else "$baseUrl/sort/popular-novel?page=$page"
        val doc = fetchHtml(url)
        val items = parseNovelList(doc)
        if (items.isNotEmpty()) return items
        // When the popular page parses to nothing, the first most-viewed page is used whatever
        // page was asked for.
        val alt = fetchHtml("$baseUrl/sort/most-viewed-novel")
        return parseNovelList(alt)
    }

    override suspend fun getLatest(page: Int): List<NovelItem> {
        val url = if (page <= 1) "$baseUrl/sort/latest-novel" else "$baseUrl/sort/latest-novel?page=$page"
        val doc = fetchHtml(url)
        return parseNovelList(doc)
    }

    override suspend fun getLightNovels(page: Int): List<NovelItem> {
        val url = if (page <= 1) "$baseUrl/genre/light-novel-16" else "$baseUrl/genre/light-novel-16?page=$page"
        val doc = fetchHtml(url)
        val items = parseNovelList(doc)
        if (items.isNotEmpty()) return items
        return getPopular(page)
    }

    override suspend fun search(query: String, page: Int): List<NovelItem> {
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val url = if (page <= 1) "$baseUrl/search?keyword=$encodedQuery" else "$baseUrl/search?keyword=$encodedQuery&page=$page"
        val doc = fetchHtml(url)
        val items = parseNovelList(doc)
        // When the shared parser finds no containers, every "/book/" link on the results page is
        // used. Titles under 3 characters, which are likely icons or counters, are skipped, and
        // covers are guessed from the slug.
        if (items.isNotEmpty()) return items

        val list = mutableListOf<NovelItem>()
        val links = doc.select("a[href*='/book/']")
        for (a in links) {
            val href = a.attr("href")
            val slug = href.substringAfter("/book/").substringBefore("?").trim()
            if (slug.isBlank() || slug.contains("chapters")) continue
            if (list.any { it.slug == slug }) continue
            val title = a.text().trim()
            if (title.isNotBlank() && title.length >= 3) {
                list.add(NovelItem(
                    slug = slug,
                    title = title,
                    cover = "$baseUrl/server-1/${slug}.jpg",
                    source = source.id
                ))
            }
        }
        return list
    }

    override suspend fun getDetail(slug: String): NovelDetail {
        val actualSlug = slug.substringAfter("/book/").substringBefore("?").trim()
        val url = "$baseUrl/book/$actualSlug"
        val doc = fetchHtml(url)

        // With no heading, the title is made from the slug, for example "my-great-novel" gives "My
        // great novel".
        val title = doc.selectFirst(".novel-title, h1")?.text()?.trim()
            ?: actualSlug.replace("-", " ").replaceFirstChar { it.uppercase() }

        val coverEl = doc.selectFirst("figure.cover img, img[src*='cover'], img[src*='uploads']")
        var cover = coverEl?.let { it.attr("src").ifBlank { doc.selectFirst("img[data-src]")?.attr("data-src") } } ?: ""
        if (cover.isBlank() || cover.contains("base64") || cover.endsWith(".svg")) {
            cover = "$baseUrl/server-1/${actualSlug}.jpg"
        } else if (!cover.startsWith("http")) {
            cover = if (cover.startsWith("//")) "https:$cover" else "$baseUrl/$cover"
        }

        val author = doc.selectFirst("a[href*='/author/'], .author")?.text()?.trim()
        val genres = doc.select("a[href*='/genre/'], .genre a").map { it.text().trim() }
            .filter { it.isNotBlank() }
        // The status defaults to "Ongoing" when no status element exists.
        val status = doc.selectFirst(".status, .novel-status")?.text()?.trim() ?: "Ongoing"

        // Synopsis from the description blocks, with a fallback when those are empty
        var synopsis = doc.select(".description, .summary, .content").joinToString("\n\n") { it.text().trim() }
        if (synopsis.isBlank()) {
            // When the description blocks are missing or blank, the first three paragraphs on the
            // page are used instead.
            synopsis = doc.select("p").take(3).joinToString("\n\n") { it.text().trim() }
        }

        return NovelDetail(
            slug = actualSlug,
            title = title,
            cover = cover,
            author = author,
            genres = genres,
            status = status,
            synopsis = synopsis,
            source = source.id
        )
    }

    /**
     * Returns this page's chapters together with the highest page number found. The selector only
     * matches links to chapters of this novel, so chapter slugs come out as "my-novel/chapter-12".
     */
    override suspend fun getChapters(slug: String, page: Int): Pair<List<NovelChapter>, Int> {
        val actualSlug = slug.substringAfter("/book/").substringBefore("?").trim()
        val url = "$baseUrl/book/$actualSlug/chapters?page=$page"
        val doc = fetchHtml(url)

        val chapters = mutableListOf<NovelChapter>()
        // Try to parse chapter lists
        val items = doc.select("a[href*='/book/$actualSlug/chapter-']")
        var index = 0
        for (item in items) {
            val href = item.attr("href")
            val chSlug = if (href.contains("/book/")) {
                href.substringAfter("/book/").substringBefore("?").trim()
            } else {
                href.substringAfter("/chapter-").substringBefore("?").trim()
            }
            if (chSlug.isBlank()) continue
            if (chapters.any { it.slug == chSlug }) continue
            // Numbers count only the chapters that were added, and they restart at 1 on every
            // page, so they are positions within the page.
            index++
            val title = Jsoup.parse(item.text().trim()).text().trim().ifBlank { "Chapter $index" }
            chapters.add(
                NovelChapter(
                    slug = chSlug,
                    title = title,
                    number = index.toString()
                )
            )
        }

        if (chapters.isNotEmpty()) {
            // The last page is the highest "?page=N" link, never below the requested page.
            val totalPages = doc.select(".pagination a").mapNotNull { it.attr("href").substringAfter("page=").toIntOrNull() }.plus(page).max()
            return Pair(chapters, totalPages)
        }

        // Fallback: scrape detail page directly
        val detailDoc = fetchHtml("$baseUrl/book/$actualSlug")
        val tabItems = detailDoc.select("a[href*='/book/$actualSlug/chapter-']")
        index = 0
        for (item in tabItems) {
            val chSlug = item.attr("href").substringAfter("/book/").substringBefore("?").trim()
            if (chSlug.isBlank() || chapters.any { it.slug == chSlug }) continue
            index++
            val title = item.text().trim().ifBlank { "Chapter $index" }
            chapters.add(NovelChapter(slug = chSlug, title = title, number = index.toString()))
        }

        return Pair(chapters, 1)
    }

    override suspend fun getChapterContent(novelSlug: String, chapterSlug: String): NovelChapterContent {
        val actualNovelSlug = novelSlug.substringAfter("/book/").substringBefore("?").trim()
        val actualSlug = chapterSlug.substringAfter("/book/").substringBefore("?").trim()
        // A slug such as "my-novel/chapter-5" already names the novel and goes straight under
        // "/book/". A bare "chapter-5" is placed under the given novel.
        val basePath = if (actualSlug.contains("/")) "$baseUrl/book/" else "$baseUrl/book/$actualNovelSlug/"
        val url = "$basePath$actualSlug"
        
        val doc = fetchHtml(url)

        val title = doc.selectFirst("h2, h1, .chapter-title")?.text()?.trim()
            ?: actualSlug.replace("-", " ")

        val contentEl = doc.selectFirst(".content, #chapter-content, .chapter-content, .desc") ?: doc.body()
        
        // Scripts, ads and notice blocks are removed before the text is read, so their text does
        // not reach the paragraphs.
        contentEl.select("script, style, iframe, .ads, .pirate-wrapper, .icon-megaphone").remove()
        var paragraphs = contentEl.select("p").map { it.text().trim() }
            .filter { it.isNotBlank() && !it.startsWith("To comply with copyright", ignoreCase = true) }

        if (paragraphs.isEmpty()) {
            val textLines = contentEl.wholeText().lines()
                .map { it.trim() }
                .filter { it.isNotBlank() && !it.startsWith("To comply with copyright", ignoreCase = true) }
            paragraphs = textLines
        }

        // The previous and next hrefs are cut after "/book/" into the "novel/chapter-N" form,
        // which getChapterContent accepts back. Either one is null when no matching link exists.
        val prevSlug = doc.selectFirst("a[href*='/chapter-']:has(.icon-left-open), a:contains(Prev), a.prev-btn")?.attr("href")?.substringAfter("/book/")?.substringBefore("?")?.trim()
        val nextSlug = doc.selectFirst("a[href*='/chapter-']:has(.icon-right-open), a:contains(Next), a.next-btn")?.attr("href")?.substringAfter("/book/")?.substringBefore("?")?.trim()

        return NovelChapterContent(
            novelSlug = actualNovelSlug,
            chapterSlug = actualSlug,
            title = title,
            paragraphs = paragraphs,
            prevChapterSlug = prevSlug,
            nextChapterSlug = nextSlug
        )
    }
}
