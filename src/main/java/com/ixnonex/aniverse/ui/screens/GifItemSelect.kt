/*
 * A no-argument action that passes its stored GIF item to the select callback when invoked.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.giphy.GifItem

private class GifItemSelect(
    private val onSelectGif: (GifItem) -> Unit,
    private val item: GifItem,
) : () -> Unit {
    override fun invoke() {
        onSelectGif(item)
    }
}
