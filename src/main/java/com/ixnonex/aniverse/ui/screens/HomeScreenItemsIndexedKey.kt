/*
 * Turns a caller's (index, chunk) key function into one that needs only an index and looks up the
 * chunk itself.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.Anime

private class HomeScreenItemsIndexedKey(
    private val key: (Int, List<Anime>) -> Any,
    private val items: List<List<Anime>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
