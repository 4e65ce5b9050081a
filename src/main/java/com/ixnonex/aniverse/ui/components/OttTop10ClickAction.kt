/*
 * Click callback that passes the bound anime's id to onAnimeClick when invoked.
 */
package com.ixnonex.aniverse.ui.components

import com.ixnonex.aniverse.data.Anime

internal class OttTop10ClickAction(
    private val onAnimeClick: (animeId: Int) -> Unit,
    private val anime: Anime
) : () -> Unit {
    override fun invoke() {
        onAnimeClick(anime.id)
    }
}
