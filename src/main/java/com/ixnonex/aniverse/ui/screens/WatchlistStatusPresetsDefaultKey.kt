/*
 * Maps every element to a null key, whatever its value.
 */
package com.ixnonex.aniverse.ui.screens

object WatchlistStatusPresetsDefaultKey : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = null
}
