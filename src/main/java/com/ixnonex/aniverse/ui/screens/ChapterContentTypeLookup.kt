/*
 * Turns a per-chapter content-type function into an index-based one; an out-of-range index throws.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.novel.NovelChapter

class ChapterContentTypeLookup(
    private val contentType: Function1<NovelChapter, Any?>,
    private val items: List<NovelChapter>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
