/*
 * Turns a list index into a lazy-list item key by applying the wrapped key function to that cast
 * member.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.tmdb.TmdbCastMember

private class CastKey(
    private val key: (Any?) -> Any?,
    private val items: List<TmdbCastMember>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
