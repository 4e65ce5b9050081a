/*
 * Adapts onCardClick into a no-argument click action for one search-result card, passing that
 * card's id.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaCard

// Opens the tapped search result.
internal class MangaSearchResultsCardClick(
    private val onCardClick: (String) -> Unit,
    private val card: MangaCard
) : () -> Unit {
    override fun invoke() { onCardClick(card.id) }
}
