/*
 * Click handler object that, when invoked, passes the captured novel's slug to onNovelClick.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.novel.NovelItem

internal class NovelHorizontalRowClick(
    private val onNovelClick: (String) -> kotlin.Unit,
    private val novel: NovelItem,
) : () -> kotlin.Unit {
    override fun invoke(): kotlin.Unit = onNovelClick(novel.slug)
}
