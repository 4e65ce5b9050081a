/*
 * Adapts a key lambda that takes both index and anime into an index-only key function over the
 * list.
 */
package com.ixnonex.aniverse.ui.components

import com.ixnonex.aniverse.data.Anime

private class OttTop10KeyFunction(
    private val key: (index: Int, anime: Anime) -> Any,
    private val items: List<Anime>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
