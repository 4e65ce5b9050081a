/*
 * Wraps a click callback so calling it passes the given anime's id.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.Anime

internal class BrowseAnimeClick(private val onAnimeClick: (Int) -> Unit, private val anime: Anime) : () -> Unit {
    override fun invoke() = click()
    fun click() = onAnimeClick(anime.id)
}
