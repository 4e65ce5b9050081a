package com.ixnonex.aniverse.data.animesalt

/**
 * One AniList episode resolved to an AnimeSalt page; season and episode numbering may differ from
 * AniList's.
 */
data class ResolvedEpisode(
    /** AniList episode number. */
    val anilistEpisode: Int,
    /** TMDB episode number, if known. */
    val tmdbEpisode: Int? = null,
    /** AnimeSalt season number. */
    val animeSaltSeason: Int,
    /** AnimeSalt episode number within the season. */
    val animeSaltEpisode: Int,
    /** AnimeSalt episode URL. */
    val animeSaltUrl: String,
    /** AnimeSalt episode slug. */
    val slug: String,
) {
    /** Convenience alias for a direct AnimeSalt episode page URL. */
    val episodeUrl: String get() = animeSaltUrl
}
