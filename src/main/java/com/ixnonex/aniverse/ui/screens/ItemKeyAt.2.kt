/*
 * Maps an index to the key function's result for that list item.
 */
package com.ixnonex.aniverse.ui.screens

class ItemKeyAt(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
        Function1<Int, Any?> {
    override fun invoke(idx: Int): Any {
        return key.invoke(items[idx])
    }
}
