/*
 * Maps a list index to the key that the wrapped function computes for that item.
 */
package com.ixnonex.aniverse.ui.screens

private class NovelContinueReadingRowItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
