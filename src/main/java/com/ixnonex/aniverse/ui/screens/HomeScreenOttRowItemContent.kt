/*
 * Draws a single poster card for the Anime at a list index, and tapping it passes that anime's id
 * to the click callback. The internal extension builds a new holder on each call and runs its
 * invoke in the item scope.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.ui.components.OttPosterCard

private class HomeScreenOttRowItemContent(
    private val items: List<Anime>,
    private val onAnimeClick: (Int) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val anime = items[index]

        OttPosterCard(
            anime = anime,
            onClick = { onAnimeClick(anime.id) },
        )
    }
}

@Composable
internal fun LazyItemScope.mediaRowItem(items: List<Anime>, index: Int, onAnimeClick: (Int) -> Unit) =
    with(HomeScreenOttRowItemContent(items, onAnimeClick)) { invoke(index) }
