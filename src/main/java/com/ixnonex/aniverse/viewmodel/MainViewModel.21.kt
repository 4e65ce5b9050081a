package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import com.ixnonex.aniverse.data.supabase.WatchTogetherRoom
import kotlinx.coroutines.launch

// Watch-together room sync, chat and notification actions of MainViewModel.
// They rely on these members, declared elsewhere in this class:
//
// var activeWatchRoom: WatchTogetherRoom? (private set)
// private var watchRoomChatMessages: List<CommunityMessage>
// val authState: AuthState
// val userProfile: UserProfile
// var notifications: List<AppNotification>
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val supabaseRepo = SupabaseRepository()

    fun updateWatchPlaybackState(episode: Int?, providerId: String?, isPlaying: Boolean?, positionMs: Long?) {
        val room = activeWatchRoom ?: return
        viewModelScope.launch {
            try {
                supabaseRepo.updateWatchTogetherPlayback(room.id, episode, providerId, isPlaying, positionMs)
                    .getOrNull()?.let { updated -> activeWatchRoom = updated }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun refreshWatchRoomState(onSynced: ((WatchTogetherRoom) -> Unit)? = null) {
        val room = activeWatchRoom ?: return
        viewModelScope.launch {
            try {
                // A null result leaves activeWatchRoom unchanged and skips onSynced.
                supabaseRepo.fetchWatchTogetherRoom(room.id)?.let { freshRoom ->
                    activeWatchRoom = freshRoom
                    onSynced?.invoke(freshRoom)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun loadWatchRoomChatMessages(roomId: String? = activeWatchRoom?.id) {
        val resolvedRoomId = roomId ?: return
        viewModelScope.launch {
            try {
                // Watch-room chat is stored as community messages under the room id prefixed with
                // "wt_".
                watchRoomChatMessages = supabaseRepo.fetchCommunityMessages("wt_$resolvedRoomId")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun sendWatchRoomChatMessage(text: String, onComplete: (Boolean) -> Unit = {}) {
        val room = activeWatchRoom ?: return
        // A missing room or blank text returns without calling onComplete, so callers get no
        // result in those cases.
        if (text.isBlank()) return
        viewModelScope.launch {
            try {
                supabaseRepo.sendCommunityMessage(
                    "wt_${room.id}",
                    text,
                    userProfile
                )
                    .onFailure {
                        onComplete(false)
                        // Skips the refetch and the success callback after a failed send.
                        return@launch
                    }
                // Reloads the full list from the server instead of appending locally, so the sent
                // message appears as stored.
                watchRoomChatMessages = supabaseRepo.fetchCommunityMessages("wt_${room.id}")
                onComplete(true)
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            }
        }
    }

    fun loadNotifications(isSilent: Boolean = false) {
        // Falls back to the profile id when the auth state is not LoggedIn.
        val sessionUserId = (authState as? AuthState.LoggedIn)?.userId
            ?: userProfile.id
        viewModelScope.launch { fetchNotifications(isSilent, this@MainViewModel, sessionUserId) }
    }

    fun testPushNotification() {
        val context = getApplication<Application>().applicationContext
        viewModelScope.launch { sendTestPushNotification(context, this@MainViewModel) }
    }

    fun markNotificationAsRead(id: String) {
        // The local list is marked read before the server call and is not rolled back if that call
        // fails.
        notifications = notifications.map { if (it.id == id) it.copy(isRead = true) else it }
        viewModelScope.launch {
            try {
                supabaseRepo.markNotificationAsRead(id)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
