/*
 * Builds a key from both the index and the item at it.
 */
package com.ixnonex.aniverse.ui.screens

class NovelRankingsRowKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(p1, items[p1])
}
