/*
 * Gives the lazy-list key for the filter label at an index.
 */
package com.ixnonex.aniverse.ui.screens

class FilterItemKey(
    private val key: (item: String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
