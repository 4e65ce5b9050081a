/*
 * Adapts a per-item key function to index lookups over items.
 */
package com.ixnonex.aniverse.ui.screens

class ChannelListKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = key(items[index])
}
