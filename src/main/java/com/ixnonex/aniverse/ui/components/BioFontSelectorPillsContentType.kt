package com.ixnonex.aniverse.ui.components

// Maps a list index to the content type of the item at that index.
@Suppress("unused")
class BioFontSelectorPillsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * index must be within items; an out-of-range index throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
