/*
 * Handler passed to the NovelCard inside a ranking entry; it forwards the novel's slug to
 * onNovelClick.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.novel.NovelItem

internal class NovelRankingsRowSecondClick(
    private val onNovelClick: (String) -> kotlin.Unit,
    private val novel: NovelItem,
) : () -> kotlin.Unit {
    override fun invoke(): kotlin.Unit = onNovelClick(novel.slug)
}
