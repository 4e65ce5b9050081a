package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainViewModel(application: Application, private val supabaseRepo: SupabaseRepository) : AndroidViewModel(application) {

    fun editCommunityMessage(messageId: String, channel: String, newText: String, onComplete: (Boolean) -> Unit) {
        // Optimistic update
        communityMessages = communityMessages.map {
            if (it.id == messageId) it.copy(message = newText) else it
        }
        viewModelScope.launch {
            try {
                val res = supabaseRepo.editCommunityMessage(messageId, newText)
                if (res.isSuccess) {
                    // On success the whole list is replaced with the server's copy of the channel,
                    // which supersedes the optimistic edit.
                    communityMessages = supabaseRepo.fetchCommunityMessages(channel)
                    onComplete(true)
                } else {
                    onComplete(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            }
        }
    }

    fun deleteCommunityMessage(messageId: String, channel: String, onComplete: (Boolean) -> Unit = {}) {
        // Optimistic remove
        communityMessages = communityMessages.filter { it.id != messageId }
        viewModelScope.launch {
            try {
                val res = supabaseRepo.deleteCommunityMessage(messageId)
                if (res.isSuccess) {
                    communityMessages = supabaseRepo.fetchCommunityMessages(channel)
                    onComplete(true)
                } else {
                    onComplete(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            }
        }
    }

    fun toggleCommunityReaction(messageId: String, emoji: String) {
        // Reactions need a logged-in user; otherwise neither the local state nor the server is
        // touched.
        if (authState !is AuthState.LoggedIn) return

        // Local state mutation for optimistic update
        val currentSet = userReactionsMap[messageId] ?: emptySet()
        // Whether this is a removal is decided by the user's own reaction set, not by the message
        // counts.
        val isRemoving = currentSet.contains(emoji)
        val newSet = if (isRemoving) currentSet - emoji else currentSet + emoji
        
        userReactionsMap = userReactionsMap + (messageId to newSet)

        communityMessages = communityMessages.map { msg ->
            if (msg.id == messageId) {
                // A null reaction map counts as empty, so a first reaction gives that emoji a
                // count of 1.
                val updatedCounts = (msg.reactions ?: emptyMap()).toMutableMap()
                val currentCount = updatedCounts[emoji] ?: 0
                if (isRemoving) {
                    // Counts never go below zero, and a zero count drops the key, so the map holds
                    // no zero entries. A count of 1 removes the emoji; 3 becomes 2.
                    val newCount = (currentCount - 1).coerceAtLeast(0)
                    if (newCount > 0) {
                        updatedCounts[emoji] = newCount
                    } else {
                        updatedCounts.remove(emoji)
                    }
                } else {
                    updatedCounts[emoji] = currentCount + 1
                }
                msg.copy(reactions = updatedCounts)
            } else {
                msg
            }
        }

        viewModelScope.launch {
            try {
                supabaseRepo.toggleCommunityReaction(messageId, emoji)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun updateCurrentActivity(
        activity: String?,
        activityType: String? = null,
        targetId: String? = null
    ) {
        // Local activity fields are set even when logged out; only a logged-in user's activity is
        // sent to the server.
        myCurrentActivity = activity
        myCurrentActivityType = activityType
        myCurrentActivityTargetId = targetId
        val userId = (authState as? AuthState.LoggedIn)?.userId
        if (userId != null) {
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    supabaseRepo.updateUserActivity(userId, activity, activityType, targetId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

}
