package com.ixnonex.aniverse.ui.screens

// Maps an item index to the key of that item
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws if the index is outside the items list.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
