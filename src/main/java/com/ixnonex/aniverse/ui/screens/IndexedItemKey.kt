/*
 * Returns key(i, items[i]) for list index i.
 */
package com.ixnonex.aniverse.ui.screens

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
