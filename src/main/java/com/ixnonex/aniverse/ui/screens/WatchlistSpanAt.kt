/*
 * Turns a per-item grid span lambda into an index-based one: each call fetches items[i] and runs
 * the lambda inside the supplied span scope.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class WatchlistSpanAt<T : Any>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int) = scope.span(items[i])
}
