/*
 * Turns a span function that needs the Anime into the grid's span callback by looking up the item
 * at each index before calling it.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.ixnonex.aniverse.data.Anime

private class GridItemSpanProvider(private val span: (LazyGridItemSpanScope, Int, Anime) -> GridItemSpan, private val items: List<Anime>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
