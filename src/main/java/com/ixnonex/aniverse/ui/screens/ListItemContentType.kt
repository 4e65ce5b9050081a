/*
 * Gives every list index a null content type after indexing into items.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.Anime

internal class ListItemContentType(private val items: List<Anime>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
