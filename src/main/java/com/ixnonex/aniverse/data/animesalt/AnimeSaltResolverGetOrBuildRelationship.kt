/*
 * Resolves an AniList entry to an AnimeSalt series relationship: an episode list plus a map from
 * absolute AniList episode number to a resolved page URL and slug. Results are cached in
 * seriesCache by AniList id. Entries from the mapping repository win first: a movie or season-less
 * mapping becomes one movie page, and otherwise each episode goes through resolveCandidate against
 * the fetched episode list. With no mapping, a slug is picked by probing title variants, then site
 * search, then a computed guess. Any exception other than cancellation yields null.
 */
package com.ixnonex.aniverse.data.animesalt

import com.ixnonex.aniverse.data.animesalt.AnimeSaltResolver.buildDeterministicEpisodeMap
import com.ixnonex.aniverse.data.animesalt.AnimeSaltResolver.extractSeason
import com.ixnonex.aniverse.data.animesalt.AnimeSaltResolver.fetchAllSeriesEpisodes
import com.ixnonex.aniverse.data.animesalt.AnimeSaltResolver.generateAnimeSaltSlug
import com.ixnonex.aniverse.data.animesalt.AnimeSaltResolver.normalizeAnimeSaltTitle
import com.ixnonex.aniverse.data.animesalt.AnimeSaltResolver.probeMovieExists
import com.ixnonex.aniverse.data.animesalt.AnimeSaltResolver.probeSeriesExists
import com.ixnonex.aniverse.data.animesalt.AnimeSaltResolver.searchAnimeSalt
import com.ixnonex.aniverse.data.animesalt.AnimeSaltResolver.seriesCache
import com.ixnonex.aniverse.data.animesalt.AnimeSaltResolver.tmdbAccurateSlugBase
import com.ixnonex.aniverse.data.mapping.AniBridgeResolver
import com.ixnonex.aniverse.data.mapping.AnimeMappingRepository
import com.ixnonex.aniverse.data.tmdb.TmdbRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.buildRelationship(
    anilistId: Int,
    format: String?,
    title: String,
    romajiTitle: String?,
    totalEpisodes: Int,
    tmdbTitle: String?
): AnimeSaltSeriesRelationship? {
    // A cached relationship returns at once, skipping all network probes; nothing here refreshes a
    // cached entry.
    seriesCache[anilistId]?.let { return it }

    return try {
        // A null format counts as not a movie.
        val isMovie = format?.equals("MOVIE", ignoreCase = true) == true

        val season = extractSeason(title, romajiTitle)

        val idServices = AnimeMappingRepository.getEntries(anilistId)
        
        if (idServices.isNotEmpty()) {
            // Only the first mapping entry is used; any further entries are ignored.
            val gogo = idServices.first()
            val slug = gogo.saltId
            
            // If it's a movie or the mapping carries no real season, use the mapping directly as a movie page
            val mappedSaltSeason = gogo.season
            
            // This branch always builds a single entry keyed 1, whatever totalEpisodes says.
            if (isMovie || mappedSaltSeason == null || mappedSaltSeason == 0) {
                val mappedEp = AnimeSaltEpisode(1, 1, 1, title, "https://animesalt.cx/movies/${slug}/", slug)
                val relationship = AnimeSaltSeriesRelationship(
                    anilistId, title, slug, slug, listOf(mappedEp),
                    mapOf(1 to ResolvedEpisode(1, 1, 1, 1, "https://animesalt.cx/movies/${slug}/", slug))
                )
                seriesCache[anilistId] = relationship
                return relationship
            }
            
            // Multi-season mapping: resolve every AniList episode through the mapping repository
            val allEps = fetchAllSeriesEpisodes(slug, slug, totalEpisodes)
            val map = LinkedHashMap<Int, ResolvedEpisode>()
            // maxOf keeps at least one iteration, so a totalEpisodes of 0 or less still resolves
            // episode 1.
            for (absEp in 1..maxOf(totalEpisodes, 1)) {
                val candidate = AnimeMappingRepository.resolveCandidate(anilistId, absEp, title)
                // When the candidate carries no season, the season parsed from the titles is used
                // instead.
                val candidateSeason = candidate.season ?: season
                val candidateEp = candidate.finalEp
                // Prefer an exact season/episode match, else fall back to absolute numbering for the first season
                val matched = allEps.firstOrNull { it.season == candidateSeason && it.episode == candidateEp }
                    ?: if (candidateSeason <= 1) allEps.firstOrNull { it.absoluteEpisode == absEp } else null
                // Slug priority: a movie candidate keeps its own saltId, a matched site episode
                // uses its scraped slug, and otherwise a slug is generated from saltId, season and
                // episode.
                val saltId = when {
                    candidate.isMovie -> candidate.saltId
                    matched != null -> matched.slug
                    else -> generateAnimeSaltSlug(candidate.saltId, candidateSeason, candidateEp)
                }
                // Season and episode come from the matched site episode when there is one, so they
                // follow the site's numbering rather than the candidate's.
                val epSeason = matched?.season ?: candidateSeason
                val epNumber = matched?.episode ?: candidateEp
                val url = if (candidate.isMovie) {
                    "https://animesalt.cx/movies/${saltId}/"
                } else {
                    "https://animesalt.cx/episode/${saltId}/"
                }
                // LinkedHashMap keeps keys in insertion order, 1 up to the episode count.
                map[absEp] = ResolvedEpisode(absEp, epNumber, epSeason, epNumber, url, saltId)
            }
            val relationship = AnimeSaltSeriesRelationship(anilistId, title, slug, slug, allEps, map)
            seriesCache[anilistId] = relationship
            return relationship
        }

        // --- DETERMINISTIC FALLBACK ---

        // Title from TMDB (given, fetched, or via AniBridge); lookup failures just leave it empty
        val resolvedTitle = tmdbTitle?.takeIf { it.isNotBlank() } ?: try {
            // AniBridge is asked only when TMDB returns no title. An exception from either leaves
            // resolvedTitle null, and the search goes on with the given titles.
            TmdbRepository.getDetails(anilistId, title, null, format)?.title
                ?: AniBridgeResolver.resolve(anilistId)?.title
        } catch (e: Exception) {
            null
        }
        
        // Titles to try for slug search, best first (TMDB > given title > Romaji)
        val searchCandidates = listOfNotNull(
            resolvedTitle?.takeIf { it.isNotBlank() },
            title.takeIf { it.isNotBlank() },
            romajiTitle?.takeIf { it.isNotBlank() }
        ).distinct()
        // If every title is blank, refTitle falls back to the raw title.
        var refTitle = searchCandidates.firstOrNull() ?: title

        var workingSlug: String? = null
        if (isMovie) {
            for (rawTitle in searchCandidates) {
                val base = normalizeAnimeSaltTitle(rawTitle)
                if (base.isNotBlank()) {
                    // For a base of x the probes run x, x-the-movie, then x-movie, and the first
                    // hit wins.
                    val baseCandidates = listOf(base, "$base-the-movie", "$base-movie")
                    for (c in baseCandidates) {
                        // This break leaves only the inner loop; the check below ends the outer
                        // loop.
                        if (probeMovieExists(c)) { refTitle = rawTitle; workingSlug = c; break }
                    }
                    if (workingSlug != null) break
                }
                
                // If the normalized variant didn't work, try the TMDB "accurate" slug base
                val accurateBase = tmdbAccurateSlugBase(rawTitle)
                // The accurate base is skipped when it equals the normalized one, which avoids
                // probing the same slugs twice; it is still tried when the normalized base is
                // blank.
                if (accurateBase.isNotBlank() && accurateBase != base) {
                    val accurateCandidates = listOf(accurateBase, "$accurateBase-the-movie", "$accurateBase-movie")
                    for (c in accurateCandidates) {
                        if (probeMovieExists(c)) { refTitle = rawTitle; workingSlug = c; break }
                    }
                    if (workingSlug != null) break
                }
            }
            if (workingSlug == null) {
                for (candidate in searchCandidates) {
                    val searchResults = searchAnimeSalt(candidate, isMovie = true)
                    // The first title whose search returns a result sets both the slug and
                    // refTitle.
                    if (searchResults != null) { refTitle = candidate; workingSlug = searchResults; break }
                }
            }

            // As a last resort an unprobed slug from the normalized refTitle is used, so the movie
            // path always returns a relationship.
            if (workingSlug == null) workingSlug = normalizeAnimeSaltTitle(refTitle)
            val movieUrl = "https://animesalt.cx/movies/${workingSlug}/"
            val dummy = listOf(AnimeSaltEpisode(1, 1, 1, refTitle, movieUrl, workingSlug))
            val relationship = AnimeSaltSeriesRelationship(
                anilistId, refTitle, workingSlug, workingSlug, dummy,
                mapOf(1 to ResolvedEpisode(1, 1, 1, 1, movieUrl, workingSlug))
            )
            seriesCache[anilistId] = relationship
            return relationship
        } else {
            for (base in searchCandidates) {
                val baseNormalized = normalizeAnimeSaltTitle(base)
                // Series probes test only the bare base, with no suffix variants.
                if (baseNormalized.isNotBlank() && probeSeriesExists(baseNormalized)) { refTitle = base; workingSlug = baseNormalized; break }
                
                // Try accurate base if normalized didn't work
                val accurateBase = tmdbAccurateSlugBase(base)
                if (accurateBase.isNotBlank() && accurateBase != baseNormalized && probeSeriesExists(accurateBase)) {
                    refTitle = base; workingSlug = accurateBase; break
                }
            }
            if (workingSlug == null) {
                for (candidate in searchCandidates) {
                    val searchResults = searchAnimeSalt(candidate)
                    if (searchResults != null) { refTitle = candidate; workingSlug = searchResults; break }
                }
            }
            if (workingSlug == null) {
                // The unprobed fallback prefers the TMDB accurate base and uses the normalized
                // title only if that is blank.
                workingSlug = tmdbAccurateSlugBase(refTitle).ifBlank { normalizeAnimeSaltTitle(refTitle) }
            }

            val allEps = fetchAllSeriesEpisodes(workingSlug, workingSlug, totalEpisodes)
            // isMovie is always false on this branch.
            val map = buildDeterministicEpisodeMap(workingSlug, allEps, season, totalEpisodes, isMovie)

            val relationship = AnimeSaltSeriesRelationship(anilistId, refTitle, workingSlug, workingSlug, allEps, map)
            seriesCache[anilistId] = relationship
            return relationship
        }
    } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
}
