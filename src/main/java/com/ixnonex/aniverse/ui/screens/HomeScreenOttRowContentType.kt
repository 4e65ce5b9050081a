/*
 * Turns a content-type function for one Anime into one that takes a list index.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.Anime

private class HomeScreenOttRowContentType(
    private val contentType: (Anime) -> Any?,
    private val items: List<Anime>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
