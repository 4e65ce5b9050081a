/*
 * Index-to-key function that passes both the index and the message at it to key, so a key can
 * depend on position as well as content.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.supabase.CommunityMessage

internal class DirectChatScreenItemKey(
    private val key: (Int, CommunityMessage) -> Any,
    private val items: List<CommunityMessage>
) : (Int) -> Any {

    override fun invoke(p1: Int): Any = key.invoke(p1, items[p1])


}
