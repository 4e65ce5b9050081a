/*
 * Models one streaming source and builds its episode or movie address from a template. url fills
 * brace placeholders from the given ids and episode number, using the AniList id when a MAL or
 * TMDB id is missing. For movies it then rewrites TV season/episode paths into movie paths. The
 * derived properties classify the entry from its pattern text and id.
 */
package com.ixnonex.aniverse.data

data class Provider(
    val id: String,
    val name: String,
    val pattern: String,
    val serverBadge: String = "HD",
    val isDirectStream: Boolean = false,
    val isEmbedOnly: Boolean = false,
    val isMultiAudio: Boolean = false
) {
    /**
     * Example: pattern ".../mal/{mal_id}/{episode}/sub" with anilistId 21, episode 5 and malId
     * null gives ".../mal/21/5/sub". A null slug becomes "21-1x5".
     */
    fun url(anilistId: Int, episode: Int, slug: String? = null, malId: Int? = null, tmdbId: Int? = null, isMovie: Boolean = false): String {
        // 🔥 Fallback: a null or non-positive malId / tmdbId is replaced by anilistId
        val safeTmdbId = tmdbId?.takeIf { it > 0 } ?: anilistId
        // With malId 0 and anilistId 21, validMalId is 21, because takeIf rejects zero just like
        // negatives.
        val validMalId = malId?.takeIf { it > 0 } ?: anilistId

        // type and lang always hold the same string. Multi ids yield "sub" here because isDub
        // excludes them.
        val type = if (isDub) "dub" else "sub"
        val lang = if (isDub) "dub" else "sub"

        // Initial URL substitution based on pattern
        var finalUrl = pattern
            .replace("{anilist_id}", anilistId.toString())
            .replace("{id}", anilistId.toString())
            .replace("{mal_id}", validMalId.toString())
            .replace("{id_mal}", validMalId.toString())
            .replace("{tmdb_id}", safeTmdbId.toString())
            .replace("{episode}", episode.toString())
            .replace("{ep_num}", episode.toString())
            .replace("{ep}", episode.toString())
            .replace("{e}", episode.toString())
            .replace("{type}", type)
            .replace("{lang}", lang)
            .replace("{language}", lang)
            .replace("{slug}", slug ?: "$anilistId-1x$episode")

        // 🔥 MAGIC FORMATTING FOR MOVIES 🔥
        if (isMovie) {
            // Pattern: /embed/tv/{id}/1/{ep}
            finalUrl = finalUrl.replace(Regex("/embed/tv/([^/?#]+)/1/[^/?#]+"), "/embed/movie/$1")

            // Check for CinemaOS pattern: /player/{id}/1/{ep}
            finalUrl = finalUrl.replace(Regex("cinemaos\\.tech/player/([^/?#]+)/1/[^/?#]+"), "cinemaos.tech/player/$1")

            // Pattern: /tv/{id}-1-{ep}
            finalUrl = finalUrl.replace(Regex("/tv/([^/?#]+)-1-[^/?#]+"), "/movie/$1")

            // Pattern: /tv/{id}/1/{ep}
            finalUrl = finalUrl.replace(Regex("/tv/([^/?#]+)/1/[^/?#]+"), "/movie/$1")
        }

        // For a movie, ".../embed/tv/550/1/3?lang=en" becomes ".../embed/movie/550?lang=en". A URL
        // matching none of the regexes comes back unchanged.
        return finalUrl
    }

    /**
     * Checks the raw pattern, so it is true even though url would fall back to anilistId when
     * malId is absent.
     */
    val requiresMalId: Boolean
        get() = pattern.contains("{mal_id}") || pattern.contains("{id_mal}")

    val requiresTmdbId: Boolean
        get() = pattern.contains("{tmdb_id}")

    /**
     * Case-insensitive, so "hd-1-dub" counts as dub, but an id containing both "dub" and "multi"
     * does not.
     */
    val isDub: Boolean get() =
        id.contains("dub", ignoreCase = true) && !id.contains("multi", ignoreCase = true)

    val isMulti: Boolean get() = isMultiAudio || id.contains("multi", ignoreCase = true)
}
