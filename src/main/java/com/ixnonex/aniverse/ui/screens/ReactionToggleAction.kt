/*
 * Forwards an emoji picked for one message to the view model's reaction toggle, keyed by that
 * message's id.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.supabase.CommunityMessage
import com.ixnonex.aniverse.viewmodel.MainViewModel

class ReactionToggleAction(
    private val vm: MainViewModel,
    private val msg: CommunityMessage
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        vm.toggleCommunityReaction(
            msg.id,
            emoji,
        )
    }
}
