/*
 * Maps a grid index to the key computed for items[index].
 */
package com.ixnonex.aniverse.ui.screens

private class GridItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
