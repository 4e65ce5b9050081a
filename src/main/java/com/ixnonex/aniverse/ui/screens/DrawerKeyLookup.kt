/*
 * Returns the key function's result for the element at an index.
 */
package com.ixnonex.aniverse.ui.screens

class DrawerKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
