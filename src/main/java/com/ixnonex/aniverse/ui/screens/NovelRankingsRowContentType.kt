package com.ixnonex.aniverse.ui.screens

/**
 * Reading items[p1] still throws for an out-of-range index, even though the result is discarded.
 */
class NovelRankingsRowContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Every ranking item shares the default (null) content type.
    override fun invoke(p1: Int): Any? = items[p1].let { null }
}
