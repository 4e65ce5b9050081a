/*
 * Orders downloaded novels newest first by comparing lastDownloadedAt with the operands swapped.
 */
package com.ixnonex.aniverse.data.download

import java.util.Comparator

class DownloadedNovelComparator : Comparator<DownloadedNovel> {
    override fun compare(a: DownloadedNovel, b: DownloadedNovel): Int = b.lastDownloadedAt.compareTo(a.lastDownloadedAt)
}
