/*
 * Click action for one message that opens its author's profile and skips empty or whitespace-only
 * user ids.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.supabase.CommunityMessage

class OpenUserProfileAction(
    private val msg: CommunityMessage,
    private val onUserProfileClick: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (msg.userId.isNotBlank()) {
            onUserProfileClick(msg.userId)
        }
    }
}
