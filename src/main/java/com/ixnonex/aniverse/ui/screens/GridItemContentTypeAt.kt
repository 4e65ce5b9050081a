/*
 * Maps a grid index to the content type of items[index].
 */
package com.ixnonex.aniverse.ui.screens

private class GridItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
