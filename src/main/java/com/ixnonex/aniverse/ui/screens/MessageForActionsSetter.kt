/*
 * Callback that writes the given message into a shared Compose state, so composables reading
 * messageForActions recompose with the new value.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.supabase.CommunityMessage

internal class MessageForActionsSetter(
    private val messageForActions: MutableState<CommunityMessage?>
) : (CommunityMessage) -> Unit {

    override fun invoke(it: CommunityMessage) {
        messageForActions.value = it
    }


}
