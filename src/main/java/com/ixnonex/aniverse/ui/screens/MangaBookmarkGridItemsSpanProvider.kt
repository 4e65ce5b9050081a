/*
 * Adapts an element-based span function to an index-based one: items[index] is looked up and
 * passed along with the grid's span scope, whose result is returned unchanged.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.ixnonex.aniverse.data.manga.MangaBookmarkItem

internal class MangaBookmarkGridItemsSpanProvider(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<MangaBookmarkItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
