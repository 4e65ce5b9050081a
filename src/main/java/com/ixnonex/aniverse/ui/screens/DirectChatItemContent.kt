/*
 * Renders one row of a lazy chat list: an optional day header followed by the message item. The
 * class holds the list data and callbacks, and invoke is called with a LazyItemScope and row
 * index. A header appears when the row's day key differs from the previous entry's.
 * messageForActions is handed to the item through MessageForActionsSetter.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixnonex.aniverse.data.supabase.CommunityMessage
import com.ixnonex.aniverse.util.DateTimeUtils

internal class DirectChatItemContent(
    private val items: List<CommunityMessage>,
    private val messages: List<CommunityMessage>,
    private val myUserId: String?,
    private val onAnimeClick: (Int) -> Unit,
    private val messageForActions: MutableState<CommunityMessage?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val message = items[index]
        // At index 0 this is null, which forces a header for the first row.
        val previousMessage = if (index > 0) messages[index - 1] else null

        // Show date header for the first message and whenever the day changes
        val showDateHeader = previousMessage == null ||
            DateTimeUtils.getDayKey(message.createdAt) != DateTimeUtils.getDayKey(previousMessage.createdAt)

        if (showDateHeader) {
            ChatDateHeader(
                dateText = DateTimeUtils.formatMessageDateHeader(message.createdAt),
                modifier = Modifier.padding(top = if (index > 0) 8.dp else 0.dp, bottom = 4.dp)
            )
        }

        // A message is mine only when a user is signed in and the ids match
        val isMine = myUserId != null && message.userId == myUserId
        // remember keeps one setter instance across recompositions of this row, so the same
        // callback object is passed each time.
        DirectChatMessageItem(
            message = message,
            isMine = isMine,
            onAnimeClick = onAnimeClick,
            onShowActions = remember { MessageForActionsSetter(messageForActions) }
        )
    }
}
