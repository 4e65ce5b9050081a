package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import com.ixnonex.aniverse.data.supabase.WatchTogetherRoom
import kotlinx.coroutines.launch

// This file shows part 19 of the MainViewModel class: the watch-together room actions,
// covering creating, joining, leaving, pinging, and closing rooms.
// Members declared in other parts that this code uses:
//   val userProfile: UserProfile
//   val activeWatchRoom: WatchTogetherRoom?
//   private fun setActiveWatchRoom(room: WatchTogetherRoom?)
//   private fun setWatchRoomLoading(value: Boolean)
//   private fun setCreatingWatchRoom(value: Boolean)
//   private fun setWatchRoomChatMessages(messages: List<CommunityMessage>)
//   fun loadWatchRoomChatMessages(roomId: String)
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val supabaseRepo = SupabaseRepository()

    fun createWatchTogetherRoom(name: String, anime: Anime, episode: Int, providerId: String = "", isPrivate: Boolean = true, onComplete: (WatchTogetherRoom?) -> Unit) {
        viewModelScope.launch {
            setCreatingWatchRoom(true)
            try {
                val result = supabaseRepo.createWatchTogetherRoom(
                    name,
                    userProfile,
                    anime.id,
                    anime.title,
                    anime.cover,
                    anime.idMal,
                    episode,
                    providerId,
                    isPrivate
                )
                // A failed result and a thrown exception both end in onComplete(null); only the
                // exception is logged.
                result.fold(
                    onSuccess = { room ->
                        setActiveWatchRoom(room)
                        loadWatchRoomChatMessages(room.id)
                        onComplete(room)
                    },
                    onFailure = {
                        onComplete(null)
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(null)
            } finally {
                // Runs after success, failure or an exception, so the creating flag is never left
                // on.
                setCreatingWatchRoom(false)
            }
        }
    }

    fun joinWatchTogetherRoom(roomIdOrCode: String, onComplete: (WatchTogetherRoom?) -> Unit = {}) {
        viewModelScope.launch {
            setWatchRoomLoading(true)
            try {
                val result = supabaseRepo.joinWatchTogetherRoom(roomIdOrCode, userProfile)
                result.fold(
                    onSuccess = { room ->
                        setActiveWatchRoom(room)
                        loadWatchRoomChatMessages(room.id)
                        onComplete(room)
                    },
                    onFailure = {
                        onComplete(null)
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(null)
            } finally {
                setWatchRoomLoading(false)
            }
        }
    }

    fun leaveWatchTogetherRoom(closeRoomIfHost: Boolean = false) {
        // The room is read before the state is cleared so the host check and the delete still have
        // its id afterwards.
        val room = activeWatchRoom
        // Local state is cleared at once, whatever the delete below does; the user leaves even if
        // the server call fails.
        setActiveWatchRoom(null)
        setWatchRoomChatMessages(emptyList())
        // Only the host deletes the room, and only when the caller asks for it; otherwise leaving
        // is purely local.
        if (room != null && closeRoomIfHost && room.hostId == userProfile.id) {
            viewModelScope.launch {
                try {
                    supabaseRepo.deleteWatchTogetherRoom(room.id)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun pingWatchRoomHostActivity() {
        // With no active room, nothing is launched.
        val room = activeWatchRoom ?: return
        viewModelScope.launch {
            try {
                supabaseRepo.pingHostActivity(room.id)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun closeWatchTogetherRoom(roomId: String) {
        viewModelScope.launch {
            try {
                supabaseRepo.deleteWatchTogetherRoom(roomId)
                // Local state is cleared only if the delete returned without throwing, and only
                // when the deleted room is the one active when it returns.
                if (activeWatchRoom?.id == roomId) {
                    setActiveWatchRoom(null)
                    setWatchRoomChatMessages(emptyList())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
