/*
 * Applies a content-type function to the list element at the given index.
 */
package com.ixnonex.aniverse.ui.screens

class DrawerContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
