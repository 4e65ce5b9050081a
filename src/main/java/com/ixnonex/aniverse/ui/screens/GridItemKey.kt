/*
 * Builds each lazy grid key from the index and the Anime stored there.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.Anime

internal class GridItemKey(private val key: (Int, Anime) -> Any, private val items: List<Anime>) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
