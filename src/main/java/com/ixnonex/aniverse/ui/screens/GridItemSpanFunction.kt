/*
 * Adapts a span function that takes the scope, the index and the item into the scope-and-index
 * form a lazy grid calls, looking the item up in items by index.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.ixnonex.aniverse.data.decorations.DecorationItem

internal class GridItemSpanFunction(
    private val span: (LazyGridItemSpanScope, Int, DecorationItem) -> GridItemSpan,
    private val items: List<DecorationItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
