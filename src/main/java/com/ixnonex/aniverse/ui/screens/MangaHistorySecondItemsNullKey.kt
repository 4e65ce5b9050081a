/*
 * Ignores its argument and always returns null, the same for every item.
 */
package com.ixnonex.aniverse.ui.screens

internal object MangaHistorySecondItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
