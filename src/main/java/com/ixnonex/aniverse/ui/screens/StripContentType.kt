package com.ixnonex.aniverse.ui.screens

internal class StripContentType(
    private val items: List<String>
) : (Int) -> Any? {
    // Items share no content type
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range i, like the key lookup.
        items[i]
        return null
    }
}
