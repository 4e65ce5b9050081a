/*
 * Adapts an (index, item) key function into a key lookup by index alone.
 */
package com.ixnonex.aniverse.player

private class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
