package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.BannerItem

internal class BannerGridContentType(
    private val items: List<BannerItem>
) : Function1<Int, Any?> {
    /**
     * Still indexes items, so an out-of-range index throws instead of returning null.
     */
    override fun invoke(index: Int): Any? {
        // All banner items share the default (null) content type
        items[index]
        return null
    }
}
