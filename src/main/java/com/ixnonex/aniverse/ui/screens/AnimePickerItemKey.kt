/*
 * Turns a per-Anime key function into an index-based key lookup over items.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.Anime

private class AnimePickerItemKey(
    private val key: (Anime) -> Any?,
    private val items: List<Anime>
) : (Int) -> Any? {

    override fun invoke(p1: Int): Any? = key.invoke(items[p1])


}
