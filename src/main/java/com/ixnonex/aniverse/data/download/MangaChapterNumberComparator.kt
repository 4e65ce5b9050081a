/*
 * Orders downloaded manga chapters by chapterNumber parsed as a float, so "9.5" precedes "10";
 * unparsable numbers count as 0.
 */
package com.ixnonex.aniverse.data.download

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class MangaChapterNumberComparator : Comparator<DownloadedMangaChapter> {
    override fun compare(a: DownloadedMangaChapter, b: DownloadedMangaChapter): Int {
        val aNum = a.chapterNumber.toFloatOrNull() ?: 0f
        val bNum = b.chapterNumber.toFloatOrNull() ?: 0f
        return compareValues(aNum, bNum)
    }
}
