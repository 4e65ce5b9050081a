/*
 * Orders downloaded novel chapters by chapterSlug as plain strings, so "chapter-10" sorts before
 * "chapter-2".
 */
package com.ixnonex.aniverse.data.download

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class NovelChapterSlugComparator : Comparator<DownloadedNovelChapter> {
    override fun compare(a: DownloadedNovelChapter, b: DownloadedNovelChapter): Int =
        compareValues(a.chapterSlug, b.chapterSlug)
}
