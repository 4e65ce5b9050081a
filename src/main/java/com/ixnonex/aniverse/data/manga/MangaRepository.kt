/*
 * Fetches manga series cards, chapter lists and page image URLs from a single source site and
 * turns HTML, markdown or JSON responses into MangaCard, MangaChapter and URL lists using regexes.
 * The public suspend functions move their work onto Dispatchers.IO, while the internal fetch and
 * parse helpers are blocking and share one OkHttpClient. fetchWeebHtml tries a remote proxy, a
 * direct request, the local StreamProxyServer and a markdown reader endpoint in turn. The parsers
 * build series ids as "wc_<series>_<slug>", and cleanWeebId, extractSlugTitle and cleanChapterId
 * take those ids, or raw site URLs, apart again.
 */
package com.ixnonex.aniverse.data.manga

import com.ixnonex.aniverse.data.config.DynamicConfigManager
import com.ixnonex.aniverse.player.StreamProxyServer
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object MangaRepository {

    private const val TAG = "MangaRepository"

    /**
     * Shared by every request in this object; the timeouts apply to each call, so a full
     * fetchWeebHtml fallback chain can wait through several of them before it returns.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Read from DynamicConfigManager on every access rather than cached, so a changed config value
     * applies to the next request; PROXY_ORIGIN below works the same way.
     */
    internal val WORKER_ORIGIN: String
        get() = DynamicConfigManager.getWorkerUrl("manga_worker_origin", "https://manga-worker.example")

    private val PROXY_ORIGIN: String
        get() = DynamicConfigManager.getWorkerUrl("manga_proxy_origin", "https://manga-proxy.example")

    private const val JINA_ORIGIN = "https://r.jina.ai/http://weebcentral.com"
    private const val WEEBCENTRAL_BASE = "https://weebcentral.com"

    fun cleanWeebId(id: String): String {
        var cleaned = id.trim()
        // Query and fragment are cut first so they cannot leak into the series segment or the
        // slug.
        if (cleaned.contains("?")) cleaned = cleaned.substringBefore("?")
        if (cleaned.contains("#")) cleaned = cleaned.substringBefore("#")
        if (cleaned.contains("/series/")) {
            val series = cleaned.substringAfter("/series/").substringBefore("/").substringBefore("_")
            if (series.isNotBlank()) return series
        }
        // Decode "wc_<SERIES>_<SLUG>" (series IDs are 26-char ULIDs).
        cleaned = cleaned.removePrefix("wc_").removePrefix("md_")
        val ulid = Regex("\\b([0-9A-HJ-KM-NP-TV-Z]{26})\\b", RegexOption.IGNORE_CASE).find(cleaned)
        if (ulid != null) return ulid.groupValues[1]
        // Last resort: the text before the first "_" and then before the first "/", e.g. "abc_def"
        // gives "abc"; an empty id gives "".
        return cleaned.split("_").firstOrNull()?.split("/")?.firstOrNull() ?: cleaned
    }

    /**
     * Derives a readable title from the slug part of a series id, e.g.
     * /series/<ID>/Some-Title -> "Some Title". Returns null when the id
     * carries no slug.
     */
    fun extractSlugTitle(id: String): String? {
        var cleaned = id.trim()
        if (cleaned.contains("?")) cleaned = cleaned.substringBefore("?")
        if (cleaned.contains("#")) cleaned = cleaned.substringBefore("#")
        if (cleaned.contains("/series/")) {
            val parts = cleaned.substringAfter("/series/").split("/").filter { it.isNotBlank() }
            // The second non-blank segment after "/series/" is taken as the slug; any later
            // segments are ignored.
            if (parts.size >= 2) return parts[1].replace("-", " ").replace("_", " ").trim()
        }
        // Everything after the series part is joined with spaces, so "wc_X_some-long_title" gives
        // "some long title".
        if (cleaned.startsWith("wc_") && cleaned.contains("_")) {
            val rest = cleaned.removePrefix("wc_").split("_")
            if (rest.size >= 2) return rest.drop(1).joinToString(" ").replace("-", " ").trim()
        }
        // For "md_" ids the whole remainder is treated as the title.
        if (cleaned.startsWith("md_")) {
            return cleaned.removePrefix("md_").replace("-", " ").replace("_", " ").trim()
        }
        return null
    }

    /**
     * Accepts a chapter URL, a bare ULID or a prefixed id and returns only the id part.
     */
    fun cleanChapterId(chapterId: String): String {
        var cleaned = chapterId.trim()
        if (cleaned.contains("?")) cleaned = cleaned.substringBefore("?")
        if (cleaned.contains("#")) cleaned = cleaned.substringBefore("#")
        // Keeps only the segment right after "/chapters/", dropping any trailing path.
        if (cleaned.contains("/chapters/")) {
            cleaned = cleaned.substringAfter("/chapters/").substringBefore("/")
        }
        val ulid = Regex("\\b([0-9A-HJ-KM-NP-TV-Z]{26})\\b", RegexOption.IGNORE_CASE).find(cleaned)
        if (ulid != null) return ulid.groupValues[1]
        // The longer prefixes are removed before their shorter forms, so "wc_chapter_X" yields "X"
        // rather than "chapter_X".
        return cleaned
            .removePrefix("wc_chapter_")
            .removePrefix("wc_")
            .removePrefix("md_ch_")
            .removePrefix("md_")
    }

    /**
     * An explicit "Volume 3" or "Vol. 3" in the text wins and is returned as "Vol. 3". Otherwise
     * the chapter number is truncated, so "51" gives vol 3 covering Ch. 51-75. A chapter number of
     * zero, or one that is not numeric, gives null.
     */
    internal fun extractVolume(rawText: String, chapterNumber: String): String? {
        return Regex("\\b(?:Volume|Vol\\.?)\\s*([\\d.]+)", RegexOption.IGNORE_CASE)
            .find(rawText)?.let { "Vol. ${it.groupValues[1]}" }
            ?: chapterNumber.toFloatOrNull()?.toInt()
                ?.takeIf { it > 0 }
                ?.let { chapterInt ->
                    // No explicit volume: assume 25 chapters per volume and
                    // label the range, e.g. "Vol. 2 (Ch. 26-50)".
                    val vol = (chapterInt - 1) / 25 + 1
                    val start = (vol - 1) * 25 + 1
                    val end = vol * 25
                    "Vol. $vol (Ch. $start-$end)"
                }
    }

    private fun proxyImageUrl(url: String): String = url

    /**
     * Each public suspend function runs its blocking network and parsing work on Dispatchers.IO,
     * so callers may invoke it from the main thread.
     */
    suspend fun getHome(): MangaHome = withContext(Dispatchers.IO) {
        mangaRepositoryGetHome2()
    }

    suspend fun search(query: String): List<MangaCard> = withContext(Dispatchers.IO) {
        SearchCoroutine(query)()
    }

    suspend fun resolveMangaDetails(mangaId: String, titleFallback: String? = null): Triple<String, MangaInfo?, List<MangaChapter>> = withContext(Dispatchers.IO) {
        // The IO coroutine scope is passed as an argument to the resolver object.
        ResolveMangaDetailsCoroutine(mangaId, titleFallback)(this)
    }

    suspend fun getInfo(mangaId: String): MangaInfo? = withContext(Dispatchers.IO) {
        fetchInfo(mangaId)
    }

    suspend fun getChapters(mangaId: String): List<MangaChapter> = withContext(Dispatchers.IO) {
        mangaRepositoryGetChapters2(mangaId)
    }

    suspend fun getPages(chapterId: String): List<String> = withContext(Dispatchers.IO) {
        fetchPages(chapterId)
    }

    /**
     * Tries three strategies in order: a JSON array, a JSON object holding a list under a known
     * key, and then a regex scan of the raw body.
     */
    internal fun parsePagesFromBody(body: String): List<String> {
        val trimmed = body.trim()
        val urls = mutableListOf<String>()

        if (trimmed.startsWith("[")) {
            try {
                val arr = JSONArray(trimmed)
                for (i in 0 until arr.length()) {
                    val item = arr.opt(i)
                    // Array entries may be plain URL strings or objects; anything that does not
                    // start with "http" is dropped.
                    when (item) {
                        is String -> if (item.startsWith("http")) urls.add(item)
                        is JSONObject -> {
                            // The first of "url", "src" or "image" that is present wins; when none
                            // is present the value is "" and the entry is skipped.
                            val url = item.optString("url", item.optString("src", item.optString("image", "")))
                            if (url.startsWith("http")) urls.add(url)
                        }
                    }
                }
            } catch (_: Exception) {}
        }

        if (trimmed.startsWith("{")) {
            try {
                val obj = JSONObject(trimmed)
                // Keys are checked in this order, and the first key that yields any URL ends the
                // search.
                val keys = listOf("pages", "images", "data", "urls", "result", "items")
                for (key in keys) {
                    val arr = obj.optJSONArray(key) ?: continue
                    for (i in 0 until arr.length()) {
                        val item = arr.opt(i)
                        when (item) {
                            is String -> if (item.startsWith("http")) urls.add(item)
                            is JSONObject -> {
                                val url = item.optString("url", item.optString("src", item.optString("image", "")))
                                if (url.startsWith("http")) urls.add(url)
                            }
                        }
                    }
                    if (urls.isNotEmpty()) break
                }
            } catch (_: Exception) {}
        }

        // Runs only when JSON parsing found nothing, and scans the untrimmed body for
        // image-extension URLs. Site static assets and logo or avatar images are excluded.
        if (urls.isEmpty()) {
            val regex = Regex("https?://[^\"'\\s<>]+\\.(?:jpg|jpeg|png|webp|avif)(?:\\?[^\"'\\s<>]*)?", RegexOption.IGNORE_CASE)
            regex.findAll(body).forEach { match ->
                val url = match.value
                if (!url.contains("/static/images/") && !url.contains("logo", ignoreCase = true) && !url.contains("avatar", ignoreCase = true)) {
                    urls.add(url)
                }
            }
        }

        // distinct keeps the first occurrence, so page order follows the response.
        return urls.filter { it.startsWith("http") }.distinct()
    }

    @Throws(IOException::class)
    internal fun fetchWeebHtml(path: String, headers: Map<String, String> = emptyMap()): String {
        val sourceUrl = "$WEEBCENTRAL_BASE$path"
        
        // Try 1: proxy worker - primary
        val encodedUrl = URLEncoder.encode(sourceUrl, "UTF-8")
        val proxyUrl = "$PROXY_ORIGIN/?url=$encodedUrl"
        val request = Request.Builder()
            .url(proxyUrl)
            .header("Accept", "text/html, */*")
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) Aniverse/1.0")
            .apply { headers.forEach { (k,v) -> header(k,v) } }
            .build()
        try {
            client.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    val body = resp.body?.string().orEmpty()
                    if (body.isNotBlank()) return body
                }
            }
        } catch (_: Exception) {}

        // Try 2: direct connection with a desktop browser User-Agent - fallback
        try {
            val request = Request.Builder()
                .url(sourceUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                .header("Referer", "https://weebcentral.com/")
                .header("Accept", "text/html, */*")
                .apply { headers.forEach { (k,v) -> header(k,v) } }
                .build()
            client.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    val body = resp.body?.string().orEmpty()
                    if (body.isNotBlank()) return body
                }
            }
        } catch (_: Exception) {}

        // Try 3: local stream proxy
        try {
            // StreamProxyServer.buildProxyUrl receives the target URL along with the User-Agent
            // and Referer for the upstream request.
            val proxyUrl = StreamProxyServer.buildProxyUrl(sourceUrl, mapOf(
                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36",
                "Referer" to "https://weebcentral.com/"
            ))
            val req = Request.Builder()
                .url(proxyUrl)
                .header("Accept", "text/html, */*")
                .build()
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    val body = resp.body?.string().orEmpty()
                    if (body.isNotBlank()) return body
                }
            }
        } catch (_: Exception) {}
        
        // Try 4: Jina Proxy - Absolute Last Resort
        val jinaUrl = "$JINA_ORIGIN$path"
        val jinaRequest = Request.Builder()
            .url(jinaUrl)
            .header("Accept", "text/plain, */*")
            .build()
        return client.newCall(jinaRequest).execute().use { resp ->
            if (resp.isSuccessful) resp.body?.string().orEmpty() else ""
        }
    }

    @Throws(IOException::class)
    internal fun fetchWeebMarkdown(path: String): String {
        val proxyUrl = "$JINA_ORIGIN$path"
        val request = Request.Builder()
            .url(proxyUrl)
            .header("Accept", "text/plain, text/markdown, */*")
            .build()
        return client.newCall(request).execute().use { resp ->
            if (resp.isSuccessful) resp.body?.string().orEmpty() else ""
        }
    }

    /**
     * Skips non-object entries, entries with a blank id or an HTML-cleaned title that is blank,
     * and repeated raw ids. The default type "Manga" applies only when the key is absent, and
     * empty poster, chapter or updated strings become null.
     */
    internal fun parseCardsArray(arr: JSONArray?): List<MangaCard> {
        if (arr == null) return emptyList()
        val list = mutableListOf<MangaCard>()
        val seen = mutableSetOf<String>()

        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val idRaw = obj.optString("id")
            val titleRaw = obj.optString("title")
            val title = cleanHtmlText(titleRaw)
            
            if (idRaw.isBlank() || title.isBlank() || seen.contains(idRaw)) continue
            seen.add(idRaw)

            // Proactive wc_ prefixing
            val id = if (idRaw.startsWith("wc_")) idRaw else "wc_$idRaw"
            
            val poster = obj.optString("poster").takeIf { it.isNotBlank() }
            val type = obj.optString("type", "Manga")
            val latest = obj.optString("chapter").takeIf { it.isNotBlank() }
            val updated = obj.optString("updated").takeIf { it.isNotBlank() }

            list.add(MangaCard(
                id = id,
                title = title,
                poster = poster,
                type = type,
                chapter = latest,
                updated = updated,
                source = "weebcentral"
            ))
        }
        return list
    }

    internal fun parseSeriesCardsFromHtml(html: String): List<MangaCard> {
        val list = mutableListOf<MangaCard>()
        val seen = mutableSetOf<String>()
        
        // Matches anchors pointing to "/series/<id>/<slug>", with or without the site host. The
        // lazy body capture stops at the first "</a>", and the slug group runs to the closing
        // quote, so it may include further path segments.
        val seriesRegex = Regex("<a\\b[^>]*href=[\"'](?:https://weebcentral\\.com)?(/series/([A-Z0-9]+)/([^\"']+))[\"'][^>]*>([\\s\\S]*?)</a>", RegexOption.IGNORE_CASE)
        val matches = seriesRegex.findAll(html)
        
        for (match in matches) {
            val internalId = match.groupValues[2]
            val slug = match.groupValues[3]
            val content = match.groupValues[4]
            
            // The id is marked as seen only after the title check below, so a later anchor for the
            // same series that has a usable title can still produce a card.
            if (internalId.isBlank() || seen.contains(internalId)) continue
            
            // Only https posters with one of the listed extensions are picked up; otherwise poster
            // is null.
            val poster = Regex("<img[^>]+src=[\"'](https://[^\"']+\\.(?:jpg|jpeg|png|webp))[\"']", RegexOption.IGNORE_CASE)
                .find(content)?.groupValues?.get(1)
            
            // Prefer the cover img alt text (e.g. "<title> cover"); if alt is
            // absent, use the cleaned anchor text.
            val altTitleRaw = Regex("<img[^>]+alt=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
                .find(content)?.groupValues?.get(1)
                ?.takeIf { it.isNotBlank() }
            // A trailing " cover" is removed from either source, so an alt text of "One Piece
            // cover" gives "One Piece".
            val title = (altTitleRaw ?: cleanHtmlText(content))
                .replace(Regex("\\s+cover$", RegexOption.IGNORE_CASE), "")
                .trim()
            
            if (title.isBlank()) continue
            
            seen.add(internalId)
            
            // ID format: wc_<series>_<slug>
            val consistentId = "wc_${internalId}_$slug"
            
            val latestChapter = Regex("\\b(?:Chapter|Ch\\.?|Episode)\\s*([\\d.]+)", RegexOption.IGNORE_CASE)
                .find(content)?.groupValues?.get(1)
            
            // Captures relative ages such as "3h ago" or "2 mo ago" as written.
            val updated = Regex("\\b(\\d+\\s*(?:m|h|d|w|mo|y)\\s*ago)\\b", RegexOption.IGNORE_CASE)
                .find(content)?.groupValues?.get(1)
            
            list.add(MangaCard(
                id = consistentId,
                title = title,
                poster = poster,
                type = "Manga",
                chapter = latestChapter,
                updated = updated,
                source = "weebcentral"
            ))
        }
        
        return list
    }

    internal fun parseSeriesCardsFromMarkdown(md: String): List<MangaCard> {
        val list = mutableListOf<MangaCard>()
        val seen = mutableSetOf<String>()
        // Matches a markdown link wrapping a cover image, "[![Image N: <title>
        // cover](<poster>)...](.../series/<id>/<slug>)". Group 1 is the title without " cover",
        // group 2 the poster, and groups 4 and 5 the id and slug. The slug stops at ")", "#", "?"
        // or whitespace.
        val regex = Regex("\\[!\\[Image\\s+\\d+:\\s*([^\\]]+?)\\s+cover\\]\\((https?://[^)]+)\\)([\\s\\S]*?)\\]\\(https?://weebcentral\\.com/series/([^/\\s)]+)/([^)#?\\s]+)[^)]*\\)", RegexOption.IGNORE_CASE)
        for (match in regex.findAll(md)) {
            val title = cleanHtmlText(match.groupValues[1])
            val poster = match.groupValues[2]
            val id = match.groupValues[4]
            val slug = match.groupValues[5]
            if (id.isBlank() || title.isBlank() || seen.contains(id)) continue
            seen.add(id)
            // Markdown cards carry no chapter or updated values.
            list.add(MangaCard(id = "wc_${id}_$slug", title = title, poster = poster, type = "Manga", source = "weebcentral"))
        }
        return list
    }

    internal fun parseChaptersFromHtml(html: String): List<MangaChapter> {
        val list = mutableListOf<MangaChapter>()
        val seen = mutableSetOf<String>()
        
        // Flexible regex to match href="/chapters/XXXXXXXX" with or without domain prefix
        val chapterRegex = Regex("<a[^>]+href=[\"'](?:https://weebcentral\\.com)?/chapters/([A-Z0-9]+)[\"'][^>]*>([\\s\\S]*?)</a>", RegexOption.IGNORE_CASE)
        val matches = chapterRegex.findAll(html)
        
        for (match in matches) {
            val id = match.groupValues[1]
            val content = match.groupValues[2]
            
            // Unlike the series parser, the id is marked as seen before the text checks, so if the
            // first anchor for a chapter is rejected, later anchors for that chapter are ignored
            // too.
            if (id.isBlank() || seen.contains(id)) continue
            seen.add(id)
            
            val cleanContent = cleanHtmlText(content)
            // Anchors whose text mentions bookmarking or login are treated as controls rather than
            // chapters.
            if (cleanContent.isBlank() || cleanContent.contains("bookmark", ignoreCase = true) || cleanContent.contains("login", ignoreCase = true)) continue
            
            // Precedence: a labelled number such as "Ch. 12.5", then the first bare number, then
            // the position in the list, so the third kept chapter with no digits gets "3".
            val numStr = Regex("\\b(?:Chapter|Ch\\.?|Episode|Ep\\.?)\\s*([\\d.]+)", RegexOption.IGNORE_CASE).find(cleanContent)?.groupValues?.get(1)
                ?: Regex("\\b(\\d+(?:\\.\\d+)?)\\b").find(cleanContent)?.groupValues?.get(1)
                ?: (list.size + 1).toString()
            
            // "Chapter 12: The End" loses its label to become ": The End", and the leading
            // punctuation strip then leaves "The End".
            val titleRaw = cleanContent.replace(Regex("\\b(?:Chapter|Ch\\.?|Episode|Ep\\.?)\\s*[\\d.]+", RegexOption.IGNORE_CASE), "").replace(Regex("^[-:.\\s]+"), "").trim()
            val finalTitle = titleRaw.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            
            // Searched in the raw anchor HTML and accepts either "2024-01-31" style or "January
            // 31, 2024" style dates.
            val dateStr = Regex("(\\d{4}-\\d{2}-\\d{2})|(\\w+ \\d{1,2}, \\d{4})").find(content)?.value
            
            val volume = extractVolume(cleanContent, numStr)
            
            list.add(MangaChapter(
                number = numStr,
                title = finalTitle,
                chapterId = cleanChapterId(id),
                releaseDate = dateStr,
                url = "$WEEBCENTRAL_BASE/chapters/${cleanChapterId(id)}",
                volume = volume,
                source = "weebcentral"
            ))
        }
        return list
    }

    /**
     * The first pass collects img src and data-src URLs, and the second collects any https image
     * URL in the page. Repeats from the two passes are removed at the end, so img-tag URLs keep
     * their earlier position.
     */
    internal fun parsePageImagesFromHtml(html: String): List<String> {
        val list = mutableListOf<String>()
        val imgRegex = Regex("<img[^>]+(?:src|data-src)=[\"'](https?://[^\"']+)[\"']", RegexOption.IGNORE_CASE)
        val matches = imgRegex.findAll(html)
        for (match in matches) {
            val url = match.groupValues[1]
            if (!url.contains("/static/images/") && !url.contains("logo", ignoreCase = true)) list.add(url)
        }
        val directRegex = Regex("https://[^\"'\\s<>]+\\.(?:jpg|jpeg|png|webp)(?:\\?[^\"'\\s<>]*)?", RegexOption.IGNORE_CASE)
        val directMatches = directRegex.findAll(html)
        for (match in directMatches) {
            val url = match.value
            if (!url.contains("/static/images/") && !url.contains("logo", ignoreCase = true)) list.add(url)
        }
        return list.distinct()
    }

    /**
     * Tags become spaces rather than being deleted, so "<b>One</b><i>Two</i>" gives "One Two"
     * instead of "OneTwo". Whitespace is collapsed after entity decoding.
     */
    internal fun cleanHtmlText(text: String): String {
        return text.replace(Regex("<[^>]+>"), " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&#39;", "'")
            .replace("&quot;", "\"")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Returns the cleaned text between the first start marker and the next end marker after it,
     * e.g. "a<b>X</b>" with "<b>" and "</b>" gives "X". If either marker is missing the result is
     * "".
     */
    internal fun extractBetween(source: String, start: String, end: String): String {
        val startIdx = source.indexOf(start)
        if (startIdx == -1) return ""
        val endIdx = source.indexOf(end, startIdx + start.length)
        if (endIdx == -1) return ""
        return cleanHtmlText(source.substring(startIdx + start.length, endIdx))
    }
}
