/*
 * Adapts a key function of index and item to the index-only form, fetching the item from the list.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.BannerItem

internal class BannerGridKey(
    private val key: Function2<Int, BannerItem?, Any?>,
    private val items: List<BannerItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(index, items[index])
}
