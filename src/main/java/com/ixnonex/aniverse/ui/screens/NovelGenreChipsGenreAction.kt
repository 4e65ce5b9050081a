/*
 * Zero-argument action that forwards its captured genre string to the selection callback.
 */
package com.ixnonex.aniverse.ui.screens

private class NovelGenreChipsGenreAction(
    private val onSelectGenre: (String) -> Unit,
    private val genre: String,
) : () -> Unit {
    override fun invoke() {
        onSelectGenre(genre)
    }
}
