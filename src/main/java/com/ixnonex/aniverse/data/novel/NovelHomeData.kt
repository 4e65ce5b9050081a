/*
 * Holds four lists of novels, each defaulting to empty, so an absent section needs no null check.
 */
package com.ixnonex.aniverse.data.novel

data class NovelHomeData(
    val rankings: List<NovelItem> = emptyList(),
    val popular: List<NovelItem> = emptyList(),
    val latest: List<NovelItem> = emptyList(),
    val lightNovels: List<NovelItem> = emptyList()
)
