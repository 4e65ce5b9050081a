/*
 * Maps a list index to the key that the lambda gives for that item.
 */
package com.ixnonex.aniverse.ui.screens

private class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
