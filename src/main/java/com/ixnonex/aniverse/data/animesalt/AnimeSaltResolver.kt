/*
 * Builds candidate episode slugs for the streaming site from anime titles, season numbers and
 * mapping data, then downloads the site's pages to pull out embedded player iframe URLs. Title
 * text flows through normalizeAnimeSaltTitle, tmdbAccurateSlugBase and extractSeason to become
 * slugs. resolveSlug and resolveAnimeSaltEpisode first try a relationship's episode map, then
 * AnimeMappingRepository, then those derived slugs. extractServers and fetchServers fetch
 * candidate pages over one shared client, parse them with parseServers and store results in
 * serversCache keyed by slug. resolveEpisodeUrl only reads that cache, so it returns a URL only
 * after an extraction for the same slug has been stored.
 */
package com.ixnonex.aniverse.data.animesalt

import com.ixnonex.aniverse.data.mapping.AnimeMappingRepository
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves AnimeSalt slugs, episode URLs and stream servers.
 */
object AnimeSaltResolver {
    private const val BASE_URL = "https://animesalt.cx"

    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    /**
     * Every request in this object uses this client. Because redirects are followed, isSuccessful
     * is judged on the final response after any redirect.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * The name is either a label parsed from the page or a generated "Server N". The url is
     * absolute when the page gave a path starting with "/", and otherwise is kept exactly as it
     * appeared in the page.
     */
    data class AnimeSaltServerEntry(
        val name: String,
        val url: String
    )

    /**
     * myStreamUrl and abyssUrl are two picks made from the parsed iframes or servers; either can
     * be null when nothing matched. allServers keeps every parsed entry in page order.
     */
    data class AnimeSaltExtractedServers(
        val myStreamUrl: String?,
        val abyssUrl: String?,
        val allServers: List<AnimeSaltServerEntry> = emptyList()
    )

    internal val seriesCache = ConcurrentHashMap<Int, AnimeSaltSeriesRelationship>()
    /**
     * Keyed by the exact episode or movie slug string and never evicted. extractServers stores a
     * result only when it found a usable URL. fetchServers also stores its fallback results.
     * resolveEpisodeUrl only reads from it.
     */
    private val serversCache = ConcurrentHashMap<String, AnimeSaltExtractedServers>()

    // Lowercases the title and turns it into a hyphenated slug
    fun normalizeAnimeSaltTitle(title: String): String {
        // Example: "Example Show: Part 2!" becomes "example show: part 2!", then "example show
        // part 2", then "example-show-part-2".
        var normalized = title.lowercase(Locale.ROOT)
        // The \p{L} and \p{N} classes are Unicode-aware, so letters and digits from non-Latin
        // scripts survive; only punctuation and symbols are dropped.
        normalized = normalized.replace(Regex("[^\\p{L}\\p{N}\\s-]"), "")
        normalized = normalized.replace(Regex("\\s+"), "-")
        normalized = normalized.replace(Regex("-+"), "-")
        // Trimming hyphens removes any leading or trailing hyphen left by leading spaces or
        // stripped symbols, so " -Show- " ends as "show".
        return normalized.trim('-')
    }

    fun generateAnimeSaltSlug(title: String, season: Int, episode: Int): String {
        // The title is normalized again here, and season and episode are not clamped. Example:
        // ("Example Show", 2, 5) gives "example-show-2x5".
        return "${normalizeAnimeSaltTitle(title)}-${season}x${episode}"
    }

    fun makeProviderSlug(value: String): String {
        return normalizeAnimeSaltTitle(value)
    }

    fun normalizeTitle(title: String): String {
        return normalizeAnimeSaltTitle(title)
    }

    /**
     * The titles are tried in order, and the first pattern match in the first title that has one
     * wins, so the romaji title is only consulted when the main title has no season marker.
     * Example: "Example Show 2nd Season" misses the first pattern and matches the second,
     * returning 2.
     */
    fun extractSeason(title: String, romajiTitle: String? = null): Int {
        val titles = listOfNotNull(title, romajiTitle).filter { it.isNotBlank() }
        for (t in titles) {
            val regexes = listOf(
                Regex("""\b(?:Season|Series|Part|S)\s*(\d+)\b""", RegexOption.IGNORE_CASE),
                Regex("""\b(\d+)(?:st|nd|rd|th)\s+Season\b""", RegexOption.IGNORE_CASE)
            )
            for (regex in regexes) {
                val match = regex.find(t)
                if (match != null) {
                    // The captured group is all digits, so toIntOrNull only fails when the number
                    // is too large for an Int; in that case the season falls back to 1.
                    return match.groupValues[1].toIntOrNull() ?: 1
                }
            }
        }
        return 1
    }

    /**
     * Example: "Example Show (2013)" loses " (2013)" and becomes "example-show". "Example Show:
     * Final Season" loses ": Final Season" and becomes "example-show". The text before the first
     * colon is used only when the fully stripped base normalizes to blank.
     */
    fun tmdbAccurateSlugBase(tmdbName: String): String {
        var base = tmdbName.trim()
        // The two year removals run in sequence. A trailing "(yyyy)" is removed first, then a bare
        // trailing four-digit number.
        base = base.replace(Regex("""\s*\(\d{4}\)\s*$"""), "")
        base = base.replace(Regex("""\s+\d{4}\s*$"""), "").trim()
        // Strip " Season 2" / " Season 3 ..." subtitles
        base = base.replace(Regex("""\s*([–—:]?\s*)(?:Season|Series|Part|S)\s*\d+.*$""", RegexOption.IGNORE_CASE), "").trim()
        // Strip ": The Final Season" style arc subtitles
        base = base.replace(Regex("""\s*:\s*(?:the\s+)?(?:final|last)\s+(?:season|arc).*$""", RegexOption.IGNORE_CASE), "").trim()
        // Fallback: text before the first colon
        val withoutSubtitle = base.substringBefore(':').trim()
        val normalized = normalizeAnimeSaltTitle(base)
        // When both candidates normalize to blank, the result is an empty string, and callers such
        // as getCandidateSlugs skip it.
        return if (normalized.isNotBlank()) normalized else normalizeAnimeSaltTitle(withoutSubtitle)
    }

    fun animeSaltEpisodeSlug(baseSlug: String, season: Int, episode: Int, isMovie: Boolean): String {
        // Accepts an existing slug or a title. Example: ("salt-example-show-1x3", 2, 0, false)
        // strips the prefix and the trailing "-1x3", normalizes to "example-show", and clamps
        // episode 0 to 1, giving "example-show-2x1".
        var sl = baseSlug.removePrefix("salt-")
        // Strip trailing "-1x1" patterns for clean base slug
        sl = sl.replace(Regex("""-\d+x\d+$""", RegexOption.IGNORE_CASE), "")
        sl = normalizeAnimeSaltTitle(sl)
        // A blank base yields "" and not a bare "-2x1"-style slug. A movie returns the base with
        // no season or episode suffix.
        if (sl.isBlank()) return ""
        if (isMovie) return sl
        return generateAnimeSaltSlug(sl, season.coerceAtLeast(1), episode.coerceAtLeast(1))
    }

    /**
     * Returns slugs in priority order: mapped slugs first, then the full title, then the stripped
     * base, then the romaji base. Each later title is used only when it differs from the earlier
     * ones. Example: "Example Show Season 2", episode 4, not mapped, gives
     * "example-show-season-2-2x4", "example-show-season-2-1x4", "example-show-2x4",
     * "example-show-1x4".
     */
    fun getCandidateSlugs(
        title: String,
        romajiTitle: String? = null,
        format: String? = null,
        episode: Int = 1,
        anilistId: Int = 0
    ): List<String> {
        val isMovie = format?.equals("MOVIE", ignoreCase = true) == true
        val season = extractSeason(title, romajiTitle)
        val slugs = mutableListOf<String>()

        // 1. Tier 1: Static mappings
        if (anilistId > 0 && AnimeMappingRepository.isMapped(anilistId)) {
            val candidate = AnimeMappingRepository.resolveCandidate(anilistId, episode, title)
            // When the mapping has no season, the season parsed from the title is used here,
            // whereas resolveSlug and resolveAnimeSaltEpisode fall back to 1.
            val s = candidate.season ?: season
            val finalE = candidate.finalEp
            val baseSlug = candidate.saltId
            if (candidate.isMovie || isMovie) {
                slugs.add(baseSlug)
            } else {
                slugs.add(generateAnimeSaltSlug(baseSlug, s, finalE))
            }
            for (cs in candidate.candidateSlugs) {
                if (candidate.isMovie || isMovie) {
                    slugs.add(cs)
                } else {
                    slugs.add(generateAnimeSaltSlug(cs, s, finalE))
                }
            }
        }

        // 2. Rule 1: Full English title with season
        val normalizedTitle = normalizeAnimeSaltTitle(title)
        if (normalizedTitle.isNotBlank()) {
            // When season is above 1, a season-1 variant is also added for the same episode
            // number.
            slugs.add(animeSaltEpisodeSlug(normalizedTitle, season, episode, isMovie))
            if (season > 1) {
                slugs.add(animeSaltEpisodeSlug(normalizedTitle, 1, episode, isMovie))
            }
        }

        // 3. Rule 2: TMDB accurate slug format (subtitle stripped)
        val tmdbSlug = tmdbAccurateSlugBase(title)
        if (tmdbSlug.isNotBlank() && tmdbSlug != normalizedTitle) {
            slugs.add(animeSaltEpisodeSlug(tmdbSlug, season, episode, isMovie))
            if (season > 1) {
                slugs.add(animeSaltEpisodeSlug(tmdbSlug, 1, episode, isMovie))
            }
        }

        // 4. Romaji fallback
        if (!romajiTitle.isNullOrBlank()) {
            val romajiTmdb = tmdbAccurateSlugBase(romajiTitle)
            if (romajiTmdb.isNotBlank() && romajiTmdb != tmdbSlug && romajiTmdb != normalizedTitle) {
                slugs.add(animeSaltEpisodeSlug(romajiTmdb, season, episode, isMovie))
                if (season > 1) {
                    slugs.add(animeSaltEpisodeSlug(romajiTmdb, 1, episode, isMovie))
                }
            }
        }

        // distinct keeps the first occurrence of each slug, so the priority order survives
        // duplicates.
        return slugs.distinct()
    }

    /**
     * Only one slug is returned, with no network check. An episode-map slug wins outright. A
     * mapped id uses only the mapping's primary saltId and ignores its extra candidateSlugs and
     * the format argument. Otherwise the relationship's normalizedTitle, or the stripped title
     * base, is turned into a season-episode slug.
     */
    fun resolveSlug(
        relationship: AnimeSaltSeriesRelationship?,
        title: String,
        romajiTitle: String? = null,
        format: String? = null,
        episode: Int,
        anilistId: Int = 0
    ): String {
        // Prefer direct slug from resolved episode map
        val resolved = relationship?.episodeMap?.get(episode)
        // An entry that is present but has a null slug falls through to the mapping and derived
        // rules.
        if (resolved != null && resolved.slug != null) {
            return resolved.slug
        }

        // Try candidates
        if (anilistId > 0 && AnimeMappingRepository.isMapped(anilistId)) {
            val candidate = AnimeMappingRepository.resolveCandidate(anilistId, episode, title)
            val s = candidate.season ?: 1
            val finalE = candidate.finalEp
            val baseSlug = candidate.saltId
            return if (candidate.isMovie) baseSlug else generateAnimeSaltSlug(baseSlug, s, finalE)
        }

        val isMovie = format?.equals("MOVIE", ignoreCase = true) == true
        val season = extractSeason(title, romajiTitle)
        // A non-null relationship always supplies normalizedTitle here, even when its episode map
        // lacked this episode.
        val normalizedTitle = relationship?.normalizedTitle ?: tmdbAccurateSlugBase(title)
        return animeSaltEpisodeSlug(normalizedTitle, season, episode, isMovie)
    }

    /**
     * Makes no network call. It resolves the slug exactly as resolveSlug does and reads
     * serversCache only, so it returns "" until extractServers or fetchServers has stored a result
     * for that slug.
     */
    fun resolveEpisodeUrl(
        relationship: AnimeSaltSeriesRelationship?,
        title: String,
        romajiTitle: String? = null,
        format: String? = null,
        episode: Int,
        isAbyss: Boolean = false,
        anilistId: Int = 0
    ): String {
        val isMovie = format?.equals("MOVIE", ignoreCase = true) == true
        val slug = resolveSlug(relationship, title, romajiTitle, format, episode, anilistId)
        val servers = serversCache[slug]
        return if (isAbyss) servers?.abyssUrl ?: "" else servers?.myStreamUrl ?: ""
    }

    // Fast lightweight HEAD probe for series
    internal fun probeSeriesExists(slug: String): Boolean {
        return try {
            val url = "$BASE_URL/series/$slug/"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .head()
                .build()
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    // Fast lightweight HEAD probe for movie
    internal fun probeMovieExists(slug: String): Boolean {
        // Tries the movies path, then the anime path, and returns true on the first success. A
        // failure on one path moves on to the next.
        val urls = listOf(
            "$BASE_URL/movies/$slug/",
            "$BASE_URL/anime/$slug/"
        )
        for (u in urls) {
            try {
                val request = Request.Builder()
                    .url(u)
                    .header("User-Agent", USER_AGENT)
                    .head()
                    .build()
                val ok = client.newCall(request).execute().use { it.isSuccessful }
                if (ok) return true
            } catch (e: Exception) {
                // Try the next URL
            }
        }
        return false
    }

    // Search AnimeSalt with search query to locate correct slug on the site
    internal fun searchAnimeSalt(query: String, isMovie: Boolean = false): String? {
        // Searches the site and returns one matching slug, or null when the request fails, no
        // links are found, or anything throws.
        try {
            // Form-encoding turns spaces into "+", which is how the site's "s" query parameter is
            // passed here.
            val encodedQ = URLEncoder.encode(query, "UTF-8")
            val searchUrl = "$BASE_URL/?s=$encodedQ"
            val request = Request.Builder()
                .url(searchUrl)
                .header("User-Agent", USER_AGENT)
                .build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) { response.close(); return null }
            // Only absolute links on the site's own domain are captured; movie searches accept
            // movies or anime paths, and series searches accept series or anime paths.
            val html = response.body?.string() ?: ""
            // Regex for result links
            val regex = if (isMovie) {
                Pattern.compile("""href=["']https://animesalt\.cx/(?:movies|anime)/([^/"']+)/?["']""")
            } else {
                Pattern.compile("""href=["']https://animesalt\.cx/(?:series|anime)/([^/"']+)/?["']""")
            }
            val matcher = regex.matcher(html)
            val foundSlugs = mutableListOf<String>()
            while (matcher.find()) {
                val slg = matcher.group(1) ?: continue
                if (slg.isNotBlank()) {
                    foundSlugs.add(slg)
                }
            }
            if (foundSlugs.isEmpty()) return null
            // Example: the query "Example Show" normalizes to "example-show". Given results
            // ["example-show-2", "example-show"], the exact match "example-show" beats the earlier
            // partial match.
            val targetNorm = normalizeAnimeSaltTitle(query)
            // Prefer an exact match, then a partial match, then the first result
            return foundSlugs.find { it.equals(targetNorm, ignoreCase = true) } ?: foundSlugs.find { it.contains(targetNorm, ignoreCase = true) } ?: foundSlugs.firstOrNull()
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Removes everything between angle brackets without decoding entities, so text such as "&amp;"
     * stays as it is.
     */
    private fun stripTags(html: String): String {
        return html.replace(Regex("<[^>]+>"), "").trim()
    }

    // Parse server names and URLs from HTML string
    fun parseServers(html: String): List<AnimeSaltServerEntry> {
        // Works in three passes: collect display names, narrow the HTML to the player panel, then
        // pair each usable iframe with a name by position. Example: names ["A", "B"] and three
        // usable iframes give "A", "B" and "Server 3".
        val serverNames = mutableListOf<String>()
        // Each match runs from one server-btn class attribute up to the next server-btn or the end
        // of the input, so each block holds one button's markup.
        val nameRegex = Pattern.compile("""class=["'][^"']*server-btn[^"']*["'][\s\S]*?(?=class=["'][^"']*server-btn|$)""", Pattern.CASE_INSENSITIVE)
        val nameMatcher = nameRegex.matcher(html)
        while (nameMatcher.find()) {
            val block = nameMatcher.group(0) ?: ""
            val infoRegex = Pattern.compile("""class=["'][^"']*server-info[^"']*["'][^>]*>([\s\S]*?)<\/[a-zA-Z]+>""", Pattern.CASE_INSENSITIVE)
            val infoMatcher = infoRegex.matcher(block)
            val nameRegex2 = Pattern.compile("""class=["'][^"']*server-name[^"']*["'][^>]*>([\s\S]*?)<\/[a-zA-Z]+>""", Pattern.CASE_INSENSITIVE)
            val nameMatcher2 = nameRegex2.matcher(block)
            var name = ""
            // A server-info element takes priority over a server-name element inside the same
            // block. Each name is the inner text of the first such element, with tags stripped.
            if (infoMatcher.find()) {
                name = stripTags(infoMatcher.group(1) ?: "")
            } else if (nameMatcher2.find()) {
                name = stripTags(nameMatcher2.group(1) ?: "")
            }
            // The number comes from the list size, so a blank third button is named "Server 3" no
            // matter how many earlier buttons had real names.
            if (name.isBlank()) {
                name = "Server ${serverNames.size + 1}"
            }
            serverNames.add(name)
        }

        // Used only when no server-btn blocks exist: every server-info element in the whole page
        // becomes a name.
        if (serverNames.isEmpty()) {
            val fbRegex = Pattern.compile("""class=["'][^"']*server-info[^"']*["'][^>]*>([\s\S]*?)<\/[a-zA-Z]+>""", Pattern.CASE_INSENSITIVE)
            val fbMatcher = fbRegex.matcher(html)
            while (fbMatcher.find()) {
                val name = stripTags(fbMatcher.group(1) ?: "")
                val finalName = if (name.isBlank()) "Server ${serverNames.size + 1}" else name
                serverNames.add(finalName)
            }
        }

        // Extract player panels via video container class
        var playerHtml = html
        // Matches a class attribute containing both the "video" and "aa-tb" tokens in either
        // order, up to the first "</div></div>" pair. Only the first such panel is used.
        val panelRegex = Pattern.compile("""class=["'][^"']*\bvideo\b[^"']*\baa-tb\b[^"']*["'][\s\S]*?(?=<\/div>\s*<\/div>|$)|class=["'][^"']*\baa-tb\b[^"']*\bvideo\b[^"']*["'][\s\S]*?(?=<\/div>\s*<\/div>|$)""", Pattern.CASE_INSENSITIVE)
        val panelMatcher = panelRegex.matcher(html)
        if (panelMatcher.find()) {
            playerHtml = panelMatcher.group(0) ?: html
        }

        val servers = mutableListOf<AnimeSaltServerEntry>()
        // Because [^>]* is greedy, the captured URL comes from the last src or data-src attribute
        // in the tag.
        val iframeRegex = Pattern.compile("""<iframe[^>]*(?:data-src|src)=["']([^"']+)["'][^>]*>""", Pattern.CASE_INSENSITIVE)
        val iframeMatcher = iframeRegex.matcher(playerHtml)
        var count = 0
        while (iframeMatcher.find()) {
            var url = iframeMatcher.group(1)?.trim() ?: ""
            // Blank and about:blank sources are skipped without advancing count, so names stay
            // aligned with the iframes that were actually kept.
            if (url.isNotBlank() && !url.equals("about:blank", ignoreCase = true)) {
                if (url.startsWith("/")) {
                    url = "${BASE_URL}$url"
                }
                val name = serverNames.getOrNull(count) ?: "Server ${count + 1}"
                servers.add(AnimeSaltServerEntry(name, url))
                count++
            }
        }

        // If the panel held no usable iframe, the whole page is rescanned with the same rules, and
        // name pairing restarts from the first name.
        if (servers.isEmpty()) {
            val fallbackMatcher = iframeRegex.matcher(html)
            count = 0
            while (fallbackMatcher.find()) {
                var url = fallbackMatcher.group(1)?.trim() ?: ""
                if (url.isNotBlank() && !url.equals("about:blank", ignoreCase = true)) {
                    if (url.startsWith("/")) {
                        url = "${BASE_URL}$url"
                    }
                    val name = serverNames.getOrNull(count) ?: "Server ${count + 1}"
                    servers.add(AnimeSaltServerEntry(name, url))
                    count++
                }
            }
        }

        return servers
    }

    /**
     * Runs on the IO dispatcher and returns a cached result at once when one exists. Otherwise it
     * fetches candidate page URLs in order and stops at the first page that yields any iframe or
     * server. It always returns a value, possibly with both URLs null; network errors are
     * swallowed per candidate.
     */
    suspend fun extractServers(slug: String, isMovie: Boolean = false): AnimeSaltExtractedServers = withContext(Dispatchers.IO) {
        // Return immediately from the cache if available
        serversCache[slug]?.let { return@withContext it }

        // A trailing "-NxM" marks an episode slug unless isMovie is set. Example:
        // "example-show-2x4" tries the episode, movies and anime pages for the full slug.
        val isSeasonEpisode = !isMovie && Regex("-\\d+x\\d+$").containsMatchIn(slug)
        val base = slug.replace(Regex("-\\d+x\\d+$"), "")

        // Example for the movie branch: base "example-film" tries movies/example-film,
        // anime/example-film, movies/example-film-the-movie, movies/example-film-movie, then
        // episode/example-film.
        val candidates =
            if (!isSeasonEpisode) {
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
                // A failed response is closed here and then skipped by the check below, so the
                // loop moves on to the next candidate.
                if (!res.isSuccessful) res.close()
                if (res.isSuccessful) {
                    val html = res.body?.string().orEmpty()
                    // Bodies of 200 characters or fewer are treated as unusable, and the loop
                    // moves on without a continue.
                    if (html.length > 200) {
                        // allServers is only non-empty once a page produced something, and that
                        // page then ends the loop, so in practice it holds one page's servers.
                        allServers += parseServers(html)
                        // Extract iframe from id="options-0" and id="options-1"
                        Pattern.compile("<div[^>]+id=[\"']options-0[\"'][^>]*>[\\s\\S]*?<iframe[^>]+(?:data-src|src)=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE)
                            .matcher(html).let { m -> if (m.find()) {
                                // The lazy match takes the first iframe after the options-0 div
                                // opens, which may lie past that div's end. A leading "/" is made
                                // absolute.
                                val extracted = m.group(1).orEmpty().trim()
                                foundMainIframe = if (extracted.startsWith("/")) "https://animesalt.cx$extracted" else extracted
                            } }
                        Pattern.compile("<div[^>]+id=[\"']options-1[\"'][^>]*>[\\s\\S]*?<iframe[^>]+(?:data-src|src)=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE)
                            .matcher(html).let { m -> if (m.find()) {
                                val extracted = m.group(1).orEmpty().trim()
                                foundSecondIframe = if (extracted.startsWith("/")) "https://animesalt.cx$extracted" else extracted
                            } }
                        // Fallback if we can't find as-cdn iframes for main page
                        if (foundMainIframe.isNullOrBlank()) {
                            // With no options-0 iframe, the order is: an iframe whose URL contains
                            // "as-cdn", then a server whose URL or name fits the listed keywords,
                            // then the first server whose URL lacks "player.php".
                            val fallbackIframeMatcher = Pattern.compile(
                                "<iframe[^>]*(?:data-src|src)=[\"']([^\"']*as-cdn[^\"']*)[\"']",
                                Pattern.CASE_INSENSITIVE
                            ).matcher(html)
                            if (fallbackIframeMatcher.find()) {
                                foundMainIframe = fallbackIframeMatcher.group(1).orEmpty().trim()
                            } else {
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
                                // For the second URL, the order is: a player.php iframe, then a
                                // server with player.php in its URL or "abyss" in its name, then
                                // the second parsed server, if any.
                                val abyss = allServers.firstOrNull { it.url.contains("player.php", ignoreCase = true) || it.name.contains("abyss", ignoreCase = true) }
                                foundSecondIframe = abyss?.url ?: allServers.getOrNull(1)?.url
                            }
                        }

                        // The page counts only when at least one URL or server was found;
                        // otherwise the next candidate URL is tried.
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

        // A result is cached only when a URL differs from the page that was fetched, so an empty
        // or self-referencing result is fetched again on the next call.
        val isCacheable = (!foundMainIframe.isNullOrBlank() && foundMainIframe != successfulPageUrl) ||
            (!foundSecondIframe.isNullOrBlank() && foundSecondIframe != successfulPageUrl)
        // A picked URL equal to the fetched page URL is dropped to null, because that is the page
        // itself and not a player.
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

    /**
     * Switches to the IO dispatcher and passes the arguments straight to buildRelationship, with
     * the argument order rearranged to match that function.
     */
    suspend fun getOrBuildRelationship(
        anilistId: Int,
        title: String,
        romajiTitle: String? = null,
        tmdbTitle: String? = null,
        format: String? = null,
        totalEpisodes: Int = 1
    ): AnimeSaltSeriesRelationship? = withContext(Dispatchers.IO) {
        buildRelationship(anilistId, format, title, romajiTitle, totalEpisodes, tmdbTitle)
    }

    /**
     * Returns the relationship's entry for the episode when present. Otherwise it builds a
     * ResolvedEpisode from the mapping, or from the derived slug. Like resolveSlug, a mapped
     * season that is null becomes 1, but here a movie format also forces the bare saltId slug.
     */
    fun resolveAnimeSaltEpisode(
        relationship: AnimeSaltSeriesRelationship?,
        title: String,
        romajiTitle: String? = null,
        format: String? = null,
        anilistEpisode: Int,
        anilistId: Int = 0
    ): ResolvedEpisode {
        val resolved = relationship?.episodeMap?.get(anilistEpisode)
        if (resolved != null) {
            return resolved
        }

        val isMovie = format?.equals("MOVIE", ignoreCase = true) == true
        if (anilistId > 0 && AnimeMappingRepository.isMapped(anilistId)) {
            val candidate = AnimeMappingRepository.resolveCandidate(anilistId, anilistEpisode, title)
            val s = candidate.season ?: 1
            val finalE = candidate.finalEp
            val slug = if (candidate.isMovie || isMovie) candidate.saltId
            else generateAnimeSaltSlug(candidate.saltId, s, finalE)
            // finalE fills both the second and fourth positions, and the page URL is movies/slug
            // for movies and episode/slug otherwise.
            return ResolvedEpisode(
                anilistEpisode,
                finalE,
                s,
                finalE,
                if (candidate.isMovie || isMovie) "https://animesalt.cx/movies/$slug/" else "$BASE_URL/episode/$slug/",
                slug
            )
        }

        // Without a mapping, the AniList episode number fills every episode position, and the slug
        // comes from animeSaltEpisodeSlug. That slug can be "" when the base normalizes to blank.
        val season = extractSeason(title, romajiTitle)
        val baseSlug = relationship?.normalizedTitle ?: tmdbAccurateSlugBase(title)
        val slug = animeSaltEpisodeSlug(baseSlug, season, anilistEpisode, isMovie)
        return ResolvedEpisode(anilistEpisode, anilistEpisode, season, anilistEpisode, if (isMovie) "$BASE_URL/movies/$slug/" else "$BASE_URL/episode/$slug/", slug)
    }

    /**
     * Unlike resolveEpisodeUrl, this fetches when the cache misses, by calling extractServers for
     * the resolved slug. A missing URL comes back as "".
     */
    suspend fun resolveEpisodeStreamUrl(
        relationship: AnimeSaltSeriesRelationship?,
        title: String,
        romajiTitle: String? = null,
        format: String? = null,
        episode: Int,
        isAbyss: Boolean = false,
        anilistId: Int = 0
    ): String {
        val isMovie = format?.equals("MOVIE", ignoreCase = true) == true
        val slug = resolveSlug(relationship, title, romajiTitle, format, episode, anilistId)
        val extracted = extractServers(slug, isMovie)
        return if (isAbyss) extracted.abyssUrl ?: "" else extracted.myStreamUrl ?: ""
    }

    /**
     * Switches to the IO dispatcher and returns loadSeriesEpisodes for the series slug and
     * normalized title.
     */
    internal suspend fun fetchAllSeriesEpisodes(
        seriesSlug: String,
        normalizedTitle: String,
        totalEpisodes: Int
    ): List<AnimeSaltEpisode> = withContext(Dispatchers.IO) {
        loadSeriesEpisodes(seriesSlug, normalizedTitle)
    }

    /**
     * Builds one entry per episode from 1 to totalEpisodes, treating any count below 1 as 1.
     * Indexed episodes are searched in priority order, and a generated slug fills any gap. Movies
     * map every index to the same movies page.
     */
    internal fun buildDeterministicEpisodeMap(
        normalizedTitle: String,
        indexedEpisodes: List<AnimeSaltEpisode>,
        targetSeason: Int,
        totalEpisodes: Int,
        isMovie: Boolean
    ): Map<Int, ResolvedEpisode> {
        val map = mutableMapOf<Int, ResolvedEpisode>()
        val limit = totalEpisodes.coerceAtLeast(1)
        for (i in 1..limit) {
            if (isMovie) {
                val slug = normalizeAnimeSaltTitle(normalizedTitle)
                map[i] = ResolvedEpisode(i, i, 1, i, "$BASE_URL/movies/$slug/", slug)
            } else {
                var match: AnimeSaltEpisode? = null
                // Example: season 2 listed as episodes 13 to 24. For i=1, no (2,1) entry exists,
                // so the first season-2 entry, (2,13), is taken by position.
                if (targetSeason > 1) {
                    // 1. Exact season and episode mapping
                    match = indexedEpisodes.find { it.season == targetSeason && it.episode == i }

                    // 2. Positional index within the target season
                    if (match == null) {
                        val seasonEps = indexedEpisodes.filter { it.season == targetSeason }
                        if (i - 1 < seasonEps.size) {
                            match = seasonEps[i - 1]
                        }
                    }
                }

                // 3. Season 1 fallback for sequential shows
                if (match == null && targetSeason <= 1) {
                    // The season-1 lookup runs only for target seasons of 1 or below. Higher
                    // seasons that found nothing skip straight to the absolute lookup.
                    match = indexedEpisodes.find { it.season == 1 && it.episode == i }
                }

                // 4. Absolute episode mapping
                if (match == null) {
                    match = indexedEpisodes.find { it.absoluteEpisode == i }
                }

                // 5. Simple episode mapping
                if (match == null) {
                    // This matches the episode number in any season, so the first indexed entry
                    // with that number wins.
                    match = indexedEpisodes.find { it.episode == i }
                }

                if (match != null) {
                    map[i] = ResolvedEpisode(i, i, match.season, match.episode, match.url, match.slug)
                } else {
                    // 6. Generated slug fallback
                    val slug = generateAnimeSaltSlug(normalizedTitle, targetSeason, i)
                    // The generated slug uses targetSeason as given, with no clamping, and i
                    // serves as both the episode and the index.
                    map[i] = ResolvedEpisode(i, i, targetSeason, i, "$BASE_URL/episode/$slug/", slug)
                }
            }
        }
        return map
    }

    /**
     * A synchronous alternative to extractServers that tries the primary page and then one
     * alternate page. When the page has no servers, it falls back to the embed page. Every result
     * reached after a page loads is cached, including fallbacks; an error before that returns an
     * empty uncached result.
     */
    private fun fetchServers(slug: String, isMovie: Boolean = false): AnimeSaltExtractedServers {
        serversCache[slug]?.let { return it }
        return try {
            val primaryUrl = if (isMovie) "$BASE_URL/movies/$slug/" else "$BASE_URL/episode/$slug/"
            val altUrls = if (isMovie) listOf("$BASE_URL/anime/$slug/") else listOf("$BASE_URL/series/$slug/")
            val allUrls = listOf(primaryUrl) + altUrls
            var html = ""
            var foundUrl = primaryUrl
            var isSuccess = false
            // A failed response is closed and the next URL is tried. An exception from execute
            // leaves this loop and reaches the outer catch.
            for (url in allUrls) {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", USER_AGENT)
                    .build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    html = response.body?.string() ?: ""
                    foundUrl = url
                    isSuccess = true
                    break
                }
                response.close()
            }
            // When neither page loaded, an empty result is returned without caching, so a later
            // call retries.
            if (!isSuccess) {
                return AnimeSaltExtractedServers(null, null)
            }

            val allServers = parseServers(html)
            if (allServers.isEmpty()) {
                // Try fallback static embed URL patterns
                val fallbackUrl = "$BASE_URL/embed/$slug/"
                // The embed request sends the site root as Referer. If it fails, returns no
                // servers, or throws, the embed URL itself is cached as a single server entry with
                // both picks null.
                val embedRequest = Request.Builder()
                    .url(fallbackUrl)
                    .header("User-Agent", USER_AGENT)
                    .header("Referer", "$BASE_URL/")
                    .build()

                return try {
                    val embedResponse = client.newCall(embedRequest).execute()
                    if (embedResponse.isSuccessful) {
                        val embedHtml = embedResponse.body?.string() ?: ""
                        val embedServers = parseServers(embedHtml)
                        if (embedServers.isNotEmpty()) {
                            var find1st: String? = null
                            var find2nd: String? = null
                            // Later matches overwrite earlier ones, so the last server whose name
                            // matches each keyword group is kept.
                            for (sv in embedServers) {
                                val name = sv.name.lowercase(Locale.ROOT)
                                if (name.contains("1st") || name.contains("first") || name.contains("mystream") || name.contains("my stream")) {
                                    find1st = sv.url
                                } else if (name.contains("2nd") || name.contains("second") || name.contains("abyss")) {
                                    find2nd = sv.url
                                }
                            }
                            // Example: [("Server 1", a), ("Server 2", b)] matches no keyword, so
                            // the first pick is a, and the second pick is b, the first URL that
                            // differs from a.
                            val result = AnimeSaltExtractedServers(find1st ?: embedServers.getOrNull(0)?.url, find2nd ?: embedServers.find { it.url != (find1st ?: embedServers.getOrNull(0)?.url) }?.url, embedServers)
                            serversCache[slug] = result
                            result
                        } else {
                            val default = AnimeSaltExtractedServers(null, null, listOf(AnimeSaltServerEntry("MyStream (Direct)", fallbackUrl)))
                            serversCache[slug] = default
                            default
                        }
                    } else {
                        embedResponse.close()
                        val default = AnimeSaltExtractedServers(null, null, listOf(AnimeSaltServerEntry("MyStream (Direct)", fallbackUrl)))
                        serversCache[slug] = default
                        default
                    }
                } catch (e: Exception) {
                    val default = AnimeSaltExtractedServers(null, null, listOf(AnimeSaltServerEntry("MyStream (Direct)", fallbackUrl)))
                    serversCache[slug] = default
                    default
                }
            }

            var f1: String? = null
            var f2: String? = null
            // Same keyword rules as the embed branch: "1st", "first" or the stream name set f1,
            // while "2nd", "second" or "abyss" set f2.
            for (sv in allServers) {
                val n = sv.name.lowercase(Locale.ROOT)
                if (n.contains("1st") || n.contains("first") || n.contains("mystream") || n.contains("my stream")) {
                    f1 = sv.url
                } else if (n.contains("2nd") || n.contains("second") || n.contains("abyss")) {
                    f2 = sv.url
                }
            }
            f1 = f1 ?: allServers.getOrNull(0)?.url
            // When no name matched, f2 becomes the first server whose URL differs from f1; it
            // stays null when every server shares one URL.
            f2 = f2 ?: allServers.find { it.url != f1 }?.url

            val resultFinal = AnimeSaltExtractedServers(f1, f2, allServers)
            serversCache[slug] = resultFinal
            resultFinal
        } catch (e: Exception) {
            // Any error while loading or parsing pages yields an empty result that is not cached.
            AnimeSaltExtractedServers(null, null)
        }
    }
}
