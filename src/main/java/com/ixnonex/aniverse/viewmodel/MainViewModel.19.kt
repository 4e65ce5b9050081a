package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import kotlinx.coroutines.launch

class MainViewModel(application: Application, private val supabaseRepo: SupabaseRepository) : AndroidViewModel(application) {

    // ---- Community Chat ----
    fun loadCommunityMessages(channel: String) {
        viewModelScope.launch {
            communityLoading = true
            try {
                val messages = supabaseRepo.fetchCommunityMessages(channel)
                // Messages are published before the profile and reaction lookups, so they still
                // show if either lookup throws.
                communityMessages = messages

                // Fetch profiles for users who sent these messages
                val userIds = messages.map { it.userId }.filter { it.isNotBlank() }.distinct()
                if (userIds.isNotEmpty()) {
                    val profiles = supabaseRepo.getProfilesByIds(userIds)
                    if (profiles.isNotEmpty()) {
                        // Merging keeps profiles loaded for earlier channels, and a newly fetched
                        // profile replaces any older entry with the same id.
                        communityProfilesMap = communityProfilesMap + profiles
                    }
                }

                // Fetch which reactions the current user has already made
                val messageIds = messages.map { it.id }.filter { it.isNotBlank() }
                // Reactions are fetched only for a logged-in user; otherwise the existing map is
                // left as it is.
                if (messageIds.isNotEmpty() && authState is AuthState.LoggedIn) {
                    val reactionsMap = supabaseRepo.fetchUserReactions(messageIds)
                    userReactionsMap = userReactionsMap + reactionsMap
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs on success or failure, so the loading flag never stays set.
                communityLoading = false
            }
        }
    }

    fun sendCommunityMessage(
        channel: String = "general",
        text: String,
        replyToId: String? = null,
        replyToUsername: String? = null,
        replyToText: String? = null,
        replyToUserId: String? = null,
        isMention: Boolean = false,
        onComplete: (Boolean) -> Unit = {}
    ) {
        // Blank text returns without launching, so onComplete is never called in that case.
        if (text.isBlank()) return
        viewModelScope.launch {
            sendingCommunityMessage = true
            try {
                val result = supabaseRepo.sendCommunityMessage(
                    channel = channel,
                    content = text,
                    profile = userProfile,
                    replyToId = replyToId,
                    replyToUsername = replyToUsername,
                    replyToText = replyToText,
                    replyToUserId = replyToUserId,
                    isMention = isMention
                )
                if (result.isSuccess) {
                    // Reward with small amount of EXP for chat participation
                    addExp(5, "Community chat")
                    // Reload messages
                    val messages = supabaseRepo.fetchCommunityMessages(channel)
                    communityMessages = messages
                    onComplete(true)
                } else {
                    onComplete(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            } finally {
                sendingCommunityMessage = false
            }
        }
    }

    // ---- Watch Together / Active Rooms ----
    fun loadActiveWatchRooms() {
        viewModelScope.launch {
            watchRoomLoading = true
            try {
                val rooms = supabaseRepo.fetchActiveWatchTogetherRooms()
                activeWatchRoomsList = rooms
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                watchRoomLoading = false
            }
        }
    }
}
