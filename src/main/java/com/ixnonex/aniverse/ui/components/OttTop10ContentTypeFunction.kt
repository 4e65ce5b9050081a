package com.ixnonex.aniverse.ui.components

import com.ixnonex.aniverse.data.Anime

/**
 * Kept as a class so the bounds behaviour matches the other content-type functions.
 */
private class OttTop10ContentTypeFunction(
    private val items: List<Anime>
) : (Int) -> Any? {
    // The item is read only for its bounds check; there is no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
