/*
 * Turns a per-item content-type function into a lookup by index into a fixed list.
 */
package com.ixnonex.aniverse.ui.screens

class ItemContentTypeAt(
        private val contentType: Function1<Any?, Any?>,
        private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? {
        return contentType.invoke(items[idx])
    }
}
