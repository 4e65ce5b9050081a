/*
 * Turns a key function for one Anime into one that looks the item up by index.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.Anime

private class HomeScreenOttRowKey(
    private val key: (Anime) -> Any,
    private val items: List<Anime>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
