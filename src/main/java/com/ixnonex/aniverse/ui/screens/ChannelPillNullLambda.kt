/*
 * Ignores the channel and always returns null, typed as Nothing?.
 */
package com.ixnonex.aniverse.ui.screens

object ChannelPillNullLambda : (CommunityChannel) -> Nothing? {
    override fun invoke(channel: CommunityChannel): Nothing? = null
}
