/*
 * Draws one lazy-list row from a list of poster chunks. Each Anime in the chunk becomes an
 * equal-width poster card, and tapping a card passes that anime's id to the click callback. The
 * internal extension builds a private holder from the chunks and the callback, then runs its
 * invoke inside the caller's LazyItemScope.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.ui.animation.staggeredEntrance
import com.ixnonex.aniverse.ui.components.OttPosterCard

import kotlin.ranges.coerceAtMost

private class HomeScreenItemsIndexedItemContent(
    private val items: List<List<Anime>>,
    private val onAnimeClick: (Int) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val chunk = items[index]

        // The entrance index is shifted by 12 and capped at 20, so row 3 uses 15 and row 10 or
        // later uses 20. Animation is turned off here.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .staggeredEntrance(index = (index + 12).coerceAtMost(20), animate = false)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each card gets weight 1, so three cards split the row width equally.
            chunk.forEach { anime ->
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    OttPosterCard(
                        anime = anime,
                        onClick = { onAnimeClick(anime.id) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            // Pad short rows so every poster keeps a third of the width
            repeat(3 - chunk.size) {
                // A chunk of one adds two spacers. A chunk of three or more gives a zero or
                // negative count, so no spacer is added.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * A new holder is built on every call, so it always reads the items and callback passed in this
 * call.
 */
@Composable
internal fun LazyItemScope.exploreChunkContent(items: List<List<Anime>>, index: Int, onAnimeClick: (Int) -> Unit) =
    with(HomeScreenItemsIndexedItemContent(items, onAnimeClick)) { invoke(index) }
