/*
 * Stores the given message in the shared state, replacing any earlier one, so readers of
 * messageForActions see it.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState

import com.ixnonex.aniverse.data.supabase.CommunityMessage

class MessageActionsOpener(
    private val messageForActions: MutableState<CommunityMessage?>
) : (CommunityMessage) -> Unit {
    override fun invoke(m: CommunityMessage) {
        messageForActions.value = m
    }
}
