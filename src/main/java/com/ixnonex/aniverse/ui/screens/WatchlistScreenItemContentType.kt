package com.ixnonex.aniverse.ui.screens

/** Content type extracted from the [items] list by index. */
class WatchlistScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within the list captured at construction, else this throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
