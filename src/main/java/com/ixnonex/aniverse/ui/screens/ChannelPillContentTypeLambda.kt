/*
 * Adapts a per-channel content-type function to index lookups; the index must lie within items.
 */
package com.ixnonex.aniverse.ui.screens

class ChannelPillContentTypeLambda(
    private val contentType: (CommunityChannel) -> Any?,
    private val items: List<CommunityChannel>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
