/*
 * Callback that passes its stored GifItem to onSelectGif each time it is invoked.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.giphy.GifItem

internal class GifSelectAction(
    private val onSelectGif: (GifItem) -> Unit,
    private val item: GifItem
) : () -> Unit {
    override fun invoke() {
        onSelectGif(item)
    }
}
