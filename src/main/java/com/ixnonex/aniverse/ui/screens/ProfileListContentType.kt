/*
 * Maps a lazy list index to its item's content type using the supplied function.
 */
package com.ixnonex.aniverse.ui.screens

private class ProfileListContentType<T : Any, C>(
    private val contentType: (T) -> C?,
    private val items: List<T>,
) : (Int) -> C? {
    override fun invoke(index: Int): C? = contentType(items[index])
}
