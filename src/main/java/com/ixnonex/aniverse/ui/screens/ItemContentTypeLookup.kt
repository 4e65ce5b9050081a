package com.ixnonex.aniverse.ui.screens

// Maps an item index to the content type of that item
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws if the index is outside the items list.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
