/*
 * Looks up the item at an index and returns its non-null key.
 */
package com.ixnonex.aniverse.ui.screens

private class ListKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
