package com.ixnonex.aniverse.player

// Every item shares the default (null) content type.
private class ItemsIndexedType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing keeps the bounds check: an invalid index throws rather than returning null.
        items[index]
        return null
    }
}
