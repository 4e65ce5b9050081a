/*
 * Maps a lazy-list index to the key that the given function computes for that item.
 */
package com.ixnonex.aniverse.ui.screens

class NestedVolumeItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
