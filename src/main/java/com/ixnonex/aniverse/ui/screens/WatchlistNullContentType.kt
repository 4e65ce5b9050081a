/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.ixnonex.aniverse.ui.screens

object WatchlistNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
