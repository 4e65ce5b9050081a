/*
 * Index-to-content-type function that yields null for every message index.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.supabase.CommunityMessage

internal class DirectChatScreenItemContentType(
    private val items: List<CommunityMessage>
) : (Int) -> Any? {

    override fun invoke(p1: Int): Any? {
        // Throws if p1 is out of range for items.
        items[p1]
        return null
    }


}
