/*
 * Orders downloaded anime episodes ascending by their episode value, through Kotlin's
 * compareValues on that one field.
 */
package com.ixnonex.aniverse.data.download

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class AnimeEpisodeComparator : Comparator<DownloadedAnimeEpisode> {
    override fun compare(a: DownloadedAnimeEpisode, b: DownloadedAnimeEpisode): Int =
        compareValues(a.episode, b.episode)
}
