/*
 * Adapts a per-item content-type function to index lookups over items.
 */
package com.ixnonex.aniverse.ui.screens

class ChannelListContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
