/*
 * Handler for a whole ranking entry's Row; when invoked, it passes the novel's slug to
 * onNovelClick.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.novel.NovelItem

internal class NovelRankingsRowClick(
    private val onNovelClick: (String) -> kotlin.Unit,
    private val novel: NovelItem,
) : () -> kotlin.Unit {
    override fun invoke(): kotlin.Unit = onNovelClick(novel.slug)
}
