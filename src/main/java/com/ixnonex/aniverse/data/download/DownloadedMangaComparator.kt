/*
 * Orders downloaded manga newest first by comparing lastDownloadedAt with the operands swapped.
 */
package com.ixnonex.aniverse.data.download

import java.util.Comparator

class DownloadedMangaComparator : Comparator<DownloadedManga> {
    override fun compare(a: DownloadedManga, b: DownloadedManga): Int = b.lastDownloadedAt.compareTo(a.lastDownloadedAt)
}
