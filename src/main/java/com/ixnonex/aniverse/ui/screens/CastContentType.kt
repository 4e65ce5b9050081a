/*
 * Turns a list index into a content type by applying the wrapped function to the cast member at
 * that index.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.tmdb.TmdbCastMember

private class CastContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<TmdbCastMember>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
