/*
 * Adapts a span function that takes scope, index and item to the scope-and-index form a lazy grid
 * calls, fetching the item from the list by that index.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.ixnonex.aniverse.data.BannerItem

internal class BannerGridSpan(
    private val span: Function3<LazyGridItemSpanScope?, Int, BannerItem?, GridItemSpan>,
    private val items: List<BannerItem>
) : Function2<LazyGridItemSpanScope?, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope?, index: Int) = span(scope, index, items[index])
}
