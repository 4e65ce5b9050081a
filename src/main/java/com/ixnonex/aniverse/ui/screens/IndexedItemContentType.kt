package com.ixnonex.aniverse.ui.screens

// The item is read, but the content type is always null.
class IndexedItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items still throws, since the item is read.
     */
    override fun invoke(i: Int): Any? = items[i]?.let { null }
}
