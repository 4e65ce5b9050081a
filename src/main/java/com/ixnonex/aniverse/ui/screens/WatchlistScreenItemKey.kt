package com.ixnonex.aniverse.ui.screens

/** Item key extracted from the [items] list by index. */
class WatchlistScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within the list captured at construction, else this throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
