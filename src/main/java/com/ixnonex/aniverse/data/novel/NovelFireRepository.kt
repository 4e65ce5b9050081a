/*
 * Scrapes a novel website into the app's listing, detail, chapter-list and chapter-text models.
 * Every public method builds a page URL from baseUrl and loads it through fetchHtml, which runs
 * the blocking call on the IO dispatcher. It then reads the parsed document with CSS selectors.
 * All the listing endpoints share parseNovelList, while detail, chapter list and chapter content
 * each have their own parsing. Non-2xx responses throw, so callers must catch; only getHome turns
 * each section's failure into an empty list.
 */
package com.ixnonex.aniverse.data.novel

import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * NovelFire.net scraper and API layer.
 *
 * Uses OkHttp for HTTP fetching and JSoup for HTML parsing.
 */
class NovelFireRepository(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
) : INovelSourceRepository {

    /**
     * Each NovelItem built by parseNovelList records source.id, tying results back to this
     * repository.
     */
    override val source: NovelSource = NovelSource.NOVEL_FIRE
    /**
     * baseUrl has no trailing slash, so every path appended to it starts with '/'. It is also used
     * as the Referer header and as the prefix for relative cover paths.
     */
    private val baseUrl: String = "https://novelfire.net"
    private val userAgent: String =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "+
                "Chrome/120.0.0.0 Safari/537.36"

    // ── Fetching helpers ──────────────────────────────────────────────────────

    private suspend fun fetchHtml(url: String): Document = withContext(Dispatchers.IO) {
        // The same User-Agent, Accept and Referer headers go on every request.
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .header("Referer", baseUrl)
            .build()
        // execute() blocks, which is why the whole function runs inside
        // withContext(Dispatchers.IO); a network failure surfaces here as an IOException to the
        // caller.
        val response = client.newCall(request).execute()
        // A not-found or error page is no content, so callers can fall back to other sources.
        if (!response.isSuccessful) { response.close(); throw IllegalStateException("HTTP ${response.code}") }
        // string() reads the whole body and closes it; a null body becomes an empty string and
        // parses to an empty document. Passing url to Jsoup.parse sets the document's base URI.
        val body = response.body?.string().orEmpty()
        Jsoup.parse(body, url)
    }

    // ── Common listing parser ─────────────────────────────────────────────────

    /**
     * Parse a listing page (popular, ranking, etc.) into a list of NovelItem.
     */
    private fun parseNovelList(doc: Document): List<NovelItem> {
        val items = mutableListOf<NovelItem>()
        // NovelFire uses .novel-item or li.item in listing pages
        var novelElements = doc.select(".novel-item, li.item, .list-novel .row, .book-item")
        // The broad fallback of any li holding a book link is used only when none of the card
        // selectors match anything.
        if (novelElements.isEmpty()) {
            novelElements = doc.select("li:has(a[href*=/book/])")
        }

        for (element in novelElements) {
            // slug from href
            val linkEl = element.selectFirst("a[href*=/book/]") ?: continue
            val href = linkEl.attr("href")
            val slug = href.substringAfter("/book/")
                .substringBefore("/")
                .substringBefore("?")
            if (slug.isBlank()) continue

            // title
            val titleEl = element.selectFirst(".novel-title, .title, h3, h4, h5")
                ?: linkEl
            // Title falls back from a heading inside the card, to the link text, to the link's
            // title attribute; a card with none of these is dropped.
            val title = titleEl.text().trim().ifBlank {
                linkEl.attr("title").trim()
            }
            if (title.isBlank()) continue

            // cover image
            val imgEl = element.selectFirst("img")
            // Lazy-loaded images keep the real URL in data-src, so src is used only when data-src
            // is blank; a card without an img gets an empty cover.
            val cover = imgEl?.attr("data-src")?.ifBlank { imgEl.attr("src") } ?: ""
            // Relative covers get the base prefix: "images/a.jpg" and "/images/a.jpg" both become
            // baseUrl + "/images/a.jpg", while absolute http(s) URLs pass through unchanged.
            val coverFinal = if (cover.isNotBlank() && !cover.startsWith("http")) {
                "$baseUrl${if (!cover.startsWith("/")) "/" else ""}$cover"
            } else cover

            // chapters count / stats
            val chaptersEl = element.select(".novel-stats, .stats, .chapter-count, .item-body span")
            // At most the first two non-blank stat texts are kept, e.g. "120 Chapters • 5K Views";
            // if none are found, stats becomes null.
            val chaptersText = chaptersEl.map { it.text().trim() }
                .filter { it.isNotBlank() }
                .take(2)
                .joinToString(" • ")

            // rating
            val ratingEl = element.selectFirst(".rating, .nub, .rate, [data-rating]")
            val rating = ratingEl?.text()?.trim()

            items.add(
                NovelItem(
                    slug = slug,
                    title = title,
                    cover = coverFinal,
                    stats = chaptersText.takeIf { it.isNotBlank() },
                    rating = rating?.takeIf { it.isNotBlank() },
                    source = source.id
                )
            )
        }
        return items
    }

    // ── Home ──────────────────────────────────────────────────────────────────

    override suspend fun getHome(page: Int): NovelHomeData = withContext(Dispatchers.IO) {
        // Each section is fetched one after another in its own try, so one failing page leaves the
        // other three sections filled.
        val rankings = try { getRankings(page) } catch (_: Exception) { emptyList() }
        val popular = try { getPopular(page) } catch (_: Exception) { emptyList() }
        val latest = try { getLatest(page) } catch (_: Exception) { emptyList() }
        val lightNovels = try { getLightNovels(page) } catch (_: Exception) { emptyList() }
        NovelHomeData(rankings, popular, latest, lightNovels)
    }

    // ── Rankings ──────────────────────────────────────────────────────────────

    override suspend fun getRankings(page: Int): List<NovelItem> {
        // Page 1 or below uses the bare ranking URL; page 3 gives "/ranking?page=3".
        val url = if (page <= 1) "$baseUrl/ranking" else "$baseUrl/ranking?page=$page"
        val doc = fetchHtml(url)
        return parseNovelList(doc)
    }

    // ── Popular ───────────────────────────────────────────────────────────────

    override suspend fun getPopular(page: Int): List<NovelItem> {
        // page is inserted as given, with no lower bound applied.
        val url = "$baseUrl/genre-all/sort-popular/status-all/all-novel?page=$page"
        val doc = fetchHtml(url)
        return parseNovelList(doc)
    }

    // ── Latest ────────────────────────────────────────────────────────────────

    override suspend fun getLatest(page: Int): List<NovelItem> {
        val url = "$baseUrl/genre-all/sort-new/status-all/all-novel?page=$page"
        val doc = fetchHtml(url)
        return parseNovelList(doc)
    }

    // ── Light Novels ──────────────────────────────────────────────────────────

    override suspend fun getLightNovels(page: Int): List<NovelItem> {
        val url = "$baseUrl/genre-light-novel/sort-popular/status-all/all-novel?page=$page"
        val doc = fetchHtml(url)
        var results = parseNovelList(doc)
        // Only an empty parse triggers the genre fallback; an HTTP or network error from the first
        // request propagates instead.
        if (results.isNotEmpty()) return results
        // Fallback: try japanese genre slug
        results = getByGenre("japanese", page)
        return results
    }

    // ── Genre browse ──────────────────────────────────────────────────────────

    /**
     * Get novels by genre. Not part of INovelSourceRepository.
     */
    suspend fun getByGenre(genre: String, page: Int = 1): List<NovelItem> {
        // "Slice of Life" becomes "slice-of-life" in the genre path.
        val genreSlug = genre.lowercase().replace(" ", "-")
        val url = "$baseUrl/genre-$genreSlug/sort-popular/status-all/all-novel?page=$page"
        val doc = fetchHtml(url)
        return parseNovelList(doc)
    }

    // ── Search ────────────────────────────────────────────────────────────────

    override suspend fun search(query: String, page: Int): List<NovelItem> {
        // Form encoding turns spaces into '+' and escapes reserved characters, so "a b&c" becomes
        // "a+b%26c".
        val encoded = java.net.URLEncoder.encode(query, "UTF-8")
        val url = "$baseUrl/search?keyword=$encoded&page=$page"
        val doc = fetchHtml(url)
        return parseNovelList(doc)
    }

    // ── Detail ────────────────────────────────────────────────────────────────

    override suspend fun getDetail(slug: String): NovelDetail {
        val url = "$baseUrl/book/$slug"
        val doc = fetchHtml(url)

        // Title
        val title = doc.selectFirst("h1.novel-title, h1, .main-head h1")
            ?.text()?.trim()?.ifBlank { "" } ?: ""

        // Cover — try multiple selectors
        val coverEl = doc.selectFirst(
            ".novel-cover img, .cover img, .novel-info img, img[itemprop=image]"
        )
        // Cover uses the same data-src/src choice and base-prefixing as the listing parser.
        var cover = coverEl?.attr("data-src")?.ifBlank { coverEl.attr("src") } ?: ""
        if (cover.isNotBlank() && !cover.startsWith("http")) {
            cover = "$baseUrl${if (!cover.startsWith("/")) "/" else ""}$cover"
        }

        // Author
        var author: String? = null
        val authorEl = doc.selectFirst(".author [itemprop=author], .author a, .author span")
        if (authorEl != null) {
            author = authorEl.text().trim()
        }

        // Rating
        var rating: String? = null
        val ratingEl = doc.selectFirst(".rating .nub, .rating-star, [data-rating]")
        if (ratingEl != null) {
            rating = ratingEl.text().trim()
        }

        // Stats from .header-stats or .novel-stats
        var status: String? = null
        var lastUpdate: String? = null
        var totalViews: String? = null
        // Spans are classified by keyword in branch order, so a span mentioning "Chapter" is never
        // read as views or status. A later span in the same class overwrites an earlier one.
        val statSpans = doc.select(".header-stats span, .novel-stats span")
        for (span in statSpans) {
            val text = span.text().trim()
            when {
                text.contains("Chapter", ignoreCase = true) -> lastUpdate = text
                text.contains("View", ignoreCase = true) -> totalViews = text
                text.contains("Status", ignoreCase = true) ||
                text.contains("Ongoing", ignoreCase = true) ||
                text.contains("Completed", ignoreCase = true) -> {
                    // "Status Ongoing" yields "Ongoing"; spans holding only "Completed" or
                    // "Ongoing" are kept as is.
                    status = text.replace("Status", "").trim()
                }
            }
        }

        // Categories / Tags
        val tags = doc.select(".categories a, .genres a")
            .map { it.text().trim() }
            .filter { it.isNotBlank() }

        // Summary
        var summary = doc.selectFirst(
            ".summary .content, .summary, .description, .novel-summary, .novel-desc"
        )?.text()?.trim() ?: ""
        // Clean up "Summary" prefix if it's a heading
        if (summary.startsWith("Summary")) {
            // The prefix check is case-sensitive, so only a leading "Summary" heading is stripped.
            summary = summary.removePrefix("Summary").trim()
        }

        // Latest chapter slug
        var latestChapter: String? = null
        val latestLink = doc.selectFirst(
            "a.button[href*=/chapter-], nav.links a[href*=/chapter-], a[href*=/book/$slug/chapter-1]"
        )
        if (latestLink != null) {
            // "/book/abc/chapter-1?ref=x" yields "chapter-1". If the href lacks "/book/<slug>/",
            // substringAfter leaves the whole href.
            latestChapter = latestLink.attr("href")
                .substringAfter("/book/$slug/")
                .substringBefore("?")
        }

        // A missing title is rebuilt from the slug, e.g. "my-tale" becomes "My Tale".
        return NovelDetail(
            slug = slug,
            title = title.ifBlank { slug.replace("-", " ").capitalizeWords() },
            cover = cover,
            author = author,
            rating = rating,
            status = status,
            chaptersCount = lastUpdate,
            views = totalViews,
            genres = tags,
            synopsis = summary,
            firstChapterSlug = latestChapter
        )
    }

    // ── Chapters ──────────────────────────────────────────────────────────────

    override suspend fun getChapters(slug: String, page: Int): Pair<List<NovelChapter>, Int> {
        val url = "$baseUrl/book/$slug/chapters?page=$page"
        val doc = fetchHtml(url)

        val chapters = mutableListOf<NovelChapter>()
        // Only links under this novel's own path are collected, in document order, and duplicates
        // are kept.
        val dataEls = doc.select("a[href*=/book/$slug/chapter-]")
        for (el in dataEls) {
            val href = el.attr("href")
            val chapterSlug = href.substringAfter("/book/$slug/")
                .substringBefore("?").trim()
            val chapterName = el.text().trim()
            if (chapterSlug.isBlank()) continue
            chapters.add(
                NovelChapter(
                    slug = chapterSlug,
                    title = chapterName,
                    number = chapterSlug.removePrefix("chapter-")
                )
            )
        }

        // Pagination: find the last page number
        var totalPages = page
        // totalPages starts at the requested page and rises to the largest page= value in the
        // pagination hrefs; links to pages 2 through 15 give 15. An href whose text after "page="
        // is not a bare integer, such as "4&x=1", is ignored.
        val pageLinks = doc.select(".pagination a, ul.pagination a")
        for (pl in pageLinks) {
            val num = pl.attr("href").substringAfter("page=").toIntOrNull()
            if (num != null && num > totalPages) totalPages = num
        }

        return Pair(chapters, totalPages)
    }

    // ── Chapter content ───────────────────────────────────────────────────────

    override suspend fun getChapterContent(novelSlug: String, chapterSlug: String): NovelChapterContent {
        val url = "$baseUrl/book/$novelSlug/$chapterSlug"
        val doc = fetchHtml(url)

        // Remove script/style/iframe/ad elements
        val contentEl = doc.selectFirst(
            "#content, #chapter-content, .chapter-content, .content-inner"
        )
        // Scripts, ads and embedded info blocks are removed before text extraction so their text
        // cannot leak into the paragraphs.
        if (contentEl != null) {
            contentEl.select("script, style, iframe, .ads, .adsbygoogle, .ad-box, .novel-info")
                .remove()
        }

        // Without a title element, "chapter-12" becomes "Chapter 12".
        val title = doc.selectFirst(
            "h1.chapter-title, h2.chapter-title, .titles h2, h1"
        )?.text()?.trim() ?: chapterSlug.replace("-", " ").capitalizeWords()

        val textParts = mutableListOf<String>()
        if (contentEl != null) {
            val paragraphs = contentEl.select("p")
            // Paragraph elements are preferred; raw text splitting is used only when the content
            // has no p tags.
            if (paragraphs.isNotEmpty()) {
                for (p in paragraphs) {
                    val pText = p.text().trim()
                    if (pText.isNotBlank()
                        && !pText.startsWith("NovelFire")
                        && !pText.contains("window.adsbygoogle")
                    ) {
                        textParts.add(pText)
                    }
                }
            } else {
                // Fallback: get raw text
                val rawText = contentEl.wholeText()
                for (line in rawText.lines()) {
                    val trimmed = line.trim()
                    if (trimmed.isNotBlank()) textParts.add(trimmed)
                }
            }
        }

        // Navigation links
        var prevSlug: String? = null
        var nextSlug: String? = null
        val navLinks = doc.select("a[href*=/book/$novelSlug/chapter-]")
        for (nl in navLinks) {
            val text = nl.text().lowercase()
            val slug = nl.attr("href").substringAfter("/book/$novelSlug/")
                .substringBefore("?").trim()
            // Links pointing at the current chapter are skipped; among the rest, a later prev or
            // next match overwrites an earlier one.
            if (slug.isBlank() || slug == chapterSlug) continue
            when {
                text.contains("prev") || nl.attr("class").contains("prev") -> prevSlug = slug
                text.contains("next") || nl.attr("class").contains("next") -> nextSlug = slug
            }
        }

        // Fallback: compute prev/next from numeric suffix
        val chapNum = chapterSlug.removePrefix("chapter-").toIntOrNull()
        if (chapNum != null) {
            if (prevSlug == null && chapNum > 1) prevSlug = "chapter-${chapNum - 1}"
            if (nextSlug == null) nextSlug = "chapter-${chapNum + 1}"
        }

        return NovelChapterContent(
            novelSlug = novelSlug,
            chapterSlug = chapterSlug,
            title = title,
            paragraphs = textParts,
            prevChapterSlug = prevSlug,
            nextChapterSlug = nextSlug
        )
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    private fun String.capitalizeWords(): String =
        split(" ").joinToString(" ") { w ->
            w.replaceFirstChar { c -> c.uppercase() }
        }
}
