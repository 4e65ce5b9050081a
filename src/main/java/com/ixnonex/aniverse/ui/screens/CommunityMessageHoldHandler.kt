/*
 * Pointer handler bound to one message that calls onMessageHold with it on a long press. Taps and
 * double taps do nothing. canModify is fixed at construction, so a change in permission needs a
 * new handler instance.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.ixnonex.aniverse.data.supabase.CommunityMessage

class CommunityMessageHoldHandler(
    private val canModify: Boolean,
    private val onMessageHold: (CommunityMessage) -> Unit,
    private val message: CommunityMessage
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only a long press reacts, and only for messages the user may modify.
        detectTapGestures(
            onLongPress = {
                if (canModify) {
                    onMessageHold(message)
                }
            }
        )
    }
}
