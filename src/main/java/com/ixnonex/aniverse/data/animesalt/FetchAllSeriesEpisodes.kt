/*
 * Builds a series' ordered episode list by scraping its page. It reads the post id and season
 * buttons, takes episode slugs from the page, and fetches slugs for each other season concurrently
 * through fetchSeasonSlugs. Slugs are deduplicated, parsed into season and episode numbers,
 * sorted, and given running absolute numbers. A non-success response or any exception yields an
 * empty list.
 */
package com.ixnonex.aniverse.data.animesalt

import java.util.regex.Pattern
import kotlin.comparisons.compareBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import okhttp3.Request

/**
 * Fetches all episodes (all seasons) for an AnimeSalt series.
 */
suspend fun CoroutineScope.loadSeriesEpisodes(
    seriesSlug: String,
    normalizedTitle: String,
): List<AnimeSaltEpisode> {
    try {
        val baseUrl = "https://animesalt.cx"
        val req = Request.Builder().url("$baseUrl/series/$seriesSlug/").header(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
        ).build()
        val resp = AnimeSaltResolver.client.newCall(req).execute()
        if (!resp.isSuccessful) {
            resp.close()
            return emptyList()
        }
        val html = resp.body?.string() ?: ""

        // The first data-post value is the id sent with season requests; without it only slugs
        // from the page are used.
        val postMatch = Pattern.compile("""data-post=["'](\d+)["']""").matcher(html)
        val dataPost = if (postMatch.find()) postMatch.group(1) else null

        val seasonNums = mutableSetOf<Int>()
        // Two patterns cover both attribute orders, class before or after data-season.
        val seasonPatterns = listOf(
            Pattern.compile("""class=["'][^"']*season-btn[^"']*["'][^>]*data-season=["'](\d+)["']"""),
            Pattern.compile("""data-season=["'](\d+)["'][^>]*class=["'][^"']*season-btn[^"']*["']"""),
        )
        for (sp in seasonPatterns) {
            val sm = sp.matcher(html)
            while (sm.find()) {
                sm.group(1)?.toIntOrNull()?.let { seasonNums.add(it) }
            }
        }
        // Defaulting to season 1 treats a page without season buttons as single-season.
        if (seasonNums.isEmpty()) seasonNums.add(1)

        val allSlugs = mutableListOf<String>()
        // Season 1 slugs from page HTML
        allSlugs += extractSlugs(seriesSlug, normalizedTitle, html)

        // Other seasons via AJAX
        if (dataPost != null && dataPost.isNotBlank() && seasonNums.size > 1) {
            // Season 1 is skipped because its slugs come from the page; buttons {1,3,2} start
            // requests for 2 and 3 in parallel within this scope.
            val others = seasonNums.filter { it != 1 }.sorted()
            val deferred = others.map { s ->
                async { fetchSeasonSlugs(s, dataPost, seriesSlug, normalizedTitle) }
            }
            val batches = deferred.awaitAll()
            batches.forEach { allSlugs += it }
        }

        // Parse season+episode from slug
        val parsed = mutableListOf<Triple<Int, Int, String>>()
        val seen = mutableSetOf<String>()
        // A trailing "-2x05" yields season 2, episode 5.
        val seasonPattern = Pattern.compile("""-(\d+)[xX](\d+)$""")
        // Fallback assigns season 1. In "show-episode-12" the match is "-12", giving episode 12.
        // Slugs matching neither pattern are dropped.
        val epPattern = Pattern.compile("""-(?:ep|episode|-)?(\d+)$""", Pattern.CASE_INSENSITIVE)

        for (slug in allSlugs) {
            // add returns false for repeats, so a slug seen twice is kept once.
            if (!seen.add(slug)) continue
            val sm = seasonPattern.matcher(slug)
            if (sm.find()) {
                parsed += Triple(sm.group(1)?.toIntOrNull() ?: 1, sm.group(2)?.toIntOrNull() ?: 1, slug)
                continue
            }
            val em = epPattern.matcher(slug)
            if (em.find()) {
                parsed += Triple(1, em.group(1)?.toIntOrNull() ?: 1, slug)
            }
        }

        // absoluteEpisode follows this order. With 1x01, 1x02 and 2x01, the season 2 episode gets
        // 3.
        parsed.sortWith(compareBy({ it.first }, { it.second }))

        return parsed.mapIndexed { idx, (s, e, slug) ->
            AnimeSaltEpisode(
                season = s,
                episode = e,
                absoluteEpisode = idx + 1,
                title = null,
                url = "$baseUrl/episode/$slug/",
                slug = slug,
            )
        }
    } catch (e: Exception) {
        return emptyList()
    }
}

internal fun extractSlugs(seriesSlug: String, normalizedTitle: String, html: String): List<String> {
    // Captures the path segment after /episode/, with or without the host prefix.
    val m = Pattern.compile("""href=["'](?:https?://animesalt\.cx)?/episode/([^/"\s]+)/?["']""", Pattern.CASE_INSENSITIVE).matcher(html)
    val out = mutableListOf<String>()
    while (m.find()) {
        val slug = m.group(1)?.trim().orEmpty()
        // Keeps only slugs tied to this series by the series slug or the title, skipping links to
        // other series.
        if (slug.isNotBlank() && (
                slug.startsWith(seriesSlug, ignoreCase = true) ||
                slug.startsWith(normalizedTitle, ignoreCase = true) ||
                slug.contains(seriesSlug, ignoreCase = true)
            )
        ) {
            out += slug
        }
    }
    return out
}
