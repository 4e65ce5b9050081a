/*
 * Renders one lazy grid cell by looking up the Anime at index i and drawing it as a
 * Browse3DMediaCard that fills the cell width.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.ui.components.Browse3DMediaCard

internal class GridItemContent(private val items: List<Anime>, private val onAnimeClick: (Int) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val anime = items[i]
        // The handler is remembered with onAnimeClick and anime as keys, so the card keeps the
        // same handler across recompositions until either one changes.
        Browse3DMediaCard(anime, remember(onAnimeClick, anime) { BrowseAnimeClick(onAnimeClick, anime) }, Modifier.fillMaxWidth())
    }
}
