/*
 * Maps a strip index to the key computed from that page URL.
 */
package com.ixnonex.aniverse.ui.screens

internal class StripKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
