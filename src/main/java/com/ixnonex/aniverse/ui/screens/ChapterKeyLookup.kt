/*
 * Wraps a per-chapter key function so callers can pass a list index instead.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.novel.NovelChapter

class ChapterKeyLookup(
    private val key: Function1<NovelChapter, Any?>,
    private val items: List<NovelChapter>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
