/*
 * Orders downloaded anime newest first by comparing lastDownloadedAt with the operands swapped.
 */
package com.ixnonex.aniverse.data.download

import java.util.Comparator

class DownloadedAnimeComparator : Comparator<DownloadedAnime> {
    override fun compare(a: DownloadedAnime, b: DownloadedAnime): Int = b.lastDownloadedAt.compareTo(a.lastDownloadedAt)
}
