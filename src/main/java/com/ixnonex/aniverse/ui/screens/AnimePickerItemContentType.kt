/*
 * Adapts a per-Anime content-type function into an index-based one by looking up the index in
 * items.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.Anime

private class AnimePickerItemContentType(
    private val contentType: (Anime) -> Any?,
    private val items: List<Anime>
) : (Int) -> Any? {

    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])


}
