/*
 * Wraps a key function that takes an index and an item as an index-only lookup, fetching the item
 * from items.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.decorations.DecorationItem

internal class GridItemKeyFunction(
    private val key: (Int, DecorationItem) -> Any,
    private val items: List<DecorationItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
