/*
 * Adapts a per-channel key function to index lookups; keys are non-null.
 */
package com.ixnonex.aniverse.ui.screens

class ChannelPillKeyLambda(
    private val key: (CommunityChannel) -> Any,
    private val items: List<CommunityChannel>
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
