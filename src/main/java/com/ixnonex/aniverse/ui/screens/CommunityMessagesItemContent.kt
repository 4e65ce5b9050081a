/*
 * Builds one community message row in a lazy list. It takes the message at index, looks up its
 * author profile and the user's reactions in MainViewModel maps, and gets the logged-in user id.
 * It then hands these, with remembered callback objects, to CommunityMessageItem.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.CommunityMessage
import com.ixnonex.aniverse.viewmodel.MainViewModel

@Composable
internal fun LazyItemScope.CommunityMessagesItemContent(
    items: List<CommunityMessage>,
    vm: MainViewModel,
    onUserProfileClick: (String) -> Unit,
    isCurrentUserAdmin: Boolean,
    onAnimeClick: (Int) -> Unit,
    messageForActions: MutableState<CommunityMessage?>,
    index: Int
) {
    // index must be within items, otherwise this throws.
    val msg = items[index]
    // Null when no profile is mapped for the author's id.
    val p = vm.communityProfilesMap[msg.userId]
    // A message with no entry gets an empty set rather than null.
    val reactions = vm.userReactionsMap[msg.id] ?: emptySet<String>()
    val authState = vm.authState
    // Null whenever the state is not LoggedIn.
    val currentUserId = (authState as? AuthState.LoggedIn)?.userId
    val onUserProfileClickForMsg = remember(msg, onUserProfileClick) {
        OpenUserProfileAction(msg, onUserProfileClick)
    }
    val onReactionToggle = remember(vm, msg) {
        ReactionToggleAction(vm, msg)
    }
    // Remembered without keys, so it keeps the first messageForActions state passed in.
    val onOpenMessageActions = remember { MessageActionsOpener(messageForActions) }
    CommunityMessageItem(
        msg = msg,
        profile = p,
        onUserProfileClick = onUserProfileClickForMsg,
        currentUserId = currentUserId,
        userReactions = reactions,
        isCurrentUserAdmin = isCurrentUserAdmin,
        onReactionToggle = onReactionToggle,
        onAnimeClick = onAnimeClick,
        onOpenMessageActions = onOpenMessageActions
    )
}
