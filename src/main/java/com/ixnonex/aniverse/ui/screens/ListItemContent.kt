/*
 * Renders one lazy list row by looking up the Anime at index i and drawing it as a ranked
 * OttBrowseBackdropCard.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.ui.components.OttBrowseBackdropCard

internal class ListItemContent(private val items: List<Anime>, private val onAnimeClick: (Int) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val anime = items[i]
        // The handler is remembered with onAnimeClick and anime as keys, so a row keeps one
        // handler until either changes.
        val click = remember(onAnimeClick, anime) { BrowseAnimeTap(onAnimeClick, anime) }
        // Ranks shown on the cards start at 1.
        OttBrowseBackdropCard(rank = i + 1, anime = anime, onClick = click)
    }
}
