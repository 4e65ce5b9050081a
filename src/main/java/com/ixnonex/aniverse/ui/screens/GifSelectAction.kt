package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.giphy.GifItem

/**
 * Binds one GIF so the callback gets it without a lambda capture.
 */
private class GifSelectAction(
    private val onSelectGif: (GifItem) -> Unit,
    private val item: GifItem
) : () -> Unit {
    override fun invoke() {
        onSelectGif(item)
    }
}
