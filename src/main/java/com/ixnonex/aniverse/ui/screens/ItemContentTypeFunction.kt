package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.decorations.DecorationItem

/**
 * Returns null for every valid index; an invalid index throws.
 */
internal class ItemContentTypeFunction(
    private val items: List<DecorationItem>,
) : (Int) -> Any? {
    // All items share the default (null) content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
