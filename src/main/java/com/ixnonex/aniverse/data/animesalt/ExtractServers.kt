package com.ixnonex.aniverse.data.animesalt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.util.regex.Pattern

internal suspend fun AnimeSaltResolver.extractServers(
    slug: String,
    isMovie: Boolean = false
): AnimeSaltResolver.AnimeSaltExtractedServers = withContext(Dispatchers.IO) {
    // Return immediately from the cache if available
    serversCache[slug]?.let { return@withContext it }

    // A trailing "-<n>x<n>" marks a season-episode slug, e.g. "show-1x5"; movies never count as
    // one, but the suffix is still stripped from base below.
    val isSeasonEpisode = !isMovie && Regex("-\\d+x\\d+$").containsMatchIn(slug)
    val base = slug.replace(Regex("-\\d+x\\d+$"), "")
    
    val candidates =
        if (!isSeasonEpisode) {
            // Candidates are tried in this order; for a base ending in "-movie", the suffix-adding
            // entries are skipped and distinct() drops repeats.
            listOfNotNull(
                "https://animesalt.cx/movies/$base/",
                "https://animesalt.cx/anime/$base/",
                if (!base.endsWith("-the-movie") && !base.endsWith("-movie")) "https://animesalt.cx/movies/$base-the-movie/" else null,
                if (!base.endsWith("-the-movie") && !base.endsWith("-movie")) "https://animesalt.cx/movies/$base-movie/" else null,
                if (base.endsWith("-the-movie")) "https://animesalt.cx/movies/${base.removeSuffix("-the-movie")}/" else null,
                if (base.endsWith("-movie")) "https://animesalt.cx/movies/${base.removeSuffix("-movie")}/" else null,
                "https://animesalt.cx/episode/$slug/"
            ).distinct()
        } else {
            // Season-episode slugs try the episode page first
            listOf(
                "https://animesalt.cx/episode/$slug/",
                "https://animesalt.cx/movies/$slug/",
                "https://animesalt.cx/anime/$slug/"
            )
        }
    val allServers = mutableListOf<AnimeSaltResolver.AnimeSaltServerEntry>()
    // These stay null until a page yields something, so the checks after the loop see only the
    // page that ended the search.
    var foundMainIframe: String? = null
    var foundSecondIframe: String? = null
    var successfulPageUrl: String? = null

    for (url in candidates) {
        try {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                .header("Referer", "https://animesalt.cx/")
                .build()
            val res = client.newCall(req).execute()
            if (res.isSuccessful) {
                val html = res.body?.string().orEmpty()
                // A body of 200 characters or less is treated as an empty page and the next
                // candidate is tried.
                if (html.length > 200) {
                    allServers += parseServers(html)
                    // Extract iframe from id="options-0" and id="options-1"
                    Pattern.compile("<div[^>]+id=[\"']options-0[\"'][^>]*>[\\s\\S]*?<iframe[^>]+(?:data-src|src)=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE)
                        .matcher(html).let { m -> if (m.find()) {
                            val extracted = m.group(1).orEmpty().trim()
                            // Relative iframe paths are made absolute; the fallback matches below
                            // are kept as found.
                            foundMainIframe = if (extracted.startsWith("/")) "https://animesalt.cx$extracted" else extracted
                        } }
                    Pattern.compile("<div[^>]+id=[\"']options-1[\"'][^>]*>[\\s\\S]*?<iframe[^>]+(?:data-src|src)=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE)
                        .matcher(html).let { m -> if (m.find()) {
                            val extracted = m.group(1).orEmpty().trim()
                            foundSecondIframe = if (extracted.startsWith("/")) "https://animesalt.cx$extracted" else extracted
                        } }
                    // Fallback if we can't find as-cdn iframes for main page
                    if (foundMainIframe.isNullOrBlank()) {
                        val fallbackIframeMatcher = Pattern.compile(
                            "<iframe[^>]*(?:data-src|src)=[\"']([^\"']*as-cdn[^\"']*)[\"']",
                            Pattern.CASE_INSENSITIVE
                        ).matcher(html)
                        if (fallbackIframeMatcher.find()) {
                            foundMainIframe = fallbackIframeMatcher.group(1).orEmpty().trim()
                        } else {
                            // Last resort for the main player: an as-cdn or mystream/play entry,
                            // else the first entry not pointing at player.php.
                            val mystream = allServers.firstOrNull { it.url.contains("as-cdn", ignoreCase = true) || it.name.contains("mystream", ignoreCase = true) || it.name.contains("play", ignoreCase = true) }
                            foundMainIframe = mystream?.url ?: allServers.firstOrNull { !it.url.contains("player.php", ignoreCase = true) }?.url
                        }
                    }
                    
                    if (foundSecondIframe.isNullOrBlank()) {
                        val fallbackIframeMatcher = Pattern.compile(
                            "<iframe[^>]*(?:data-src|src)=[\"']([^\"']*player\\.php[^\"']*)[\"']",
                            Pattern.CASE_INSENSITIVE
                        ).matcher(html)
                        if (fallbackIframeMatcher.find()) {
                            foundSecondIframe = fallbackIframeMatcher.group(1).orEmpty().trim()
                        } else {
                            val abyss = allServers.firstOrNull { it.url.contains("player.php", ignoreCase = true) || it.name.contains("abyss", ignoreCase = true) }
                            foundSecondIframe = abyss?.url ?: allServers.getOrNull(1)?.url
                        }
                    }

                    if (foundMainIframe.isNullOrBlank() && foundSecondIframe.isNullOrBlank() && allServers.isEmpty()) {
                        // Nothing usable on this page, try the next candidate
                        continue
                    }
                    successfulPageUrl = url
                    break
                }
            }
        } catch (_: Exception) {
        }
    }

    // Only a result with a real iframe is cached, so empty lookups are retried on the next call.
    val isCacheable = (!foundMainIframe.isNullOrBlank() && foundMainIframe != successfulPageUrl) ||
        (!foundSecondIframe.isNullOrBlank() && foundSecondIframe != successfulPageUrl)
    val res = AnimeSaltResolver.AnimeSaltExtractedServers(
        myStreamUrl = foundMainIframe?.takeIf { it.isNotBlank() && it != successfulPageUrl },
        abyssUrl = foundSecondIframe?.takeIf { it.isNotBlank() && it != successfulPageUrl },
        allServers = allServers
    )

    if (isCacheable) {
        serversCache.put(slug, res)
    }

    res
}
