package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.CloudHistoryItem
import com.ixnonex.aniverse.data.supabase.CloudWatchlistItem
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val supabaseRepo: SupabaseRepository

    // DM Messaging scope
    fun sendDirectMessage(partnerUserId: String, text: String, replyToId: String? = null, replyToUsername: String? = null, replyToText: String? = null, onComplete: (Boolean) -> Unit) {
        if (text.isBlank()) return
        val auth = authState
        // Returns without calling onComplete when no one is logged in. A blank text at the line
        // above does the same.
        val myUserId = (if (auth is AuthState.LoggedIn) auth.userId else null) ?: return
        // The channel id is fixed from the user logged in at call time and reused for the reload
        // after the send.
        val dmChannelId = supabaseRepo.getDmChannelId(myUserId, partnerUserId)

        viewModelScope.launch {
            isSendingDirectMessage = true
            try {
                val result = supabaseRepo.sendDirectMessage(partnerUserId, text, replyToId, replyToUsername, replyToText, userProfile)
                if (result.isSuccess) {
                    addExp(5, "Direct Chat")
                    // Reload the conversation so the new message shows up
                    val msgs = supabaseRepo.loadDirectMessages(dmChannelId)
                    directChatMessages = msgs
                    loadRecentDmPartners()
                    onComplete(true)
                } else {
                    onComplete(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            } finally {
                // Cleared in finally, so the sending flag resets after success, failure or an
                // exception.
                isSendingDirectMessage = false
            }
        }
    }

    fun getDmChannelId(partnerUserId: String): String {
        val auth = authState
        // Unlike send and delete, this never returns early. It falls back to the profile id, then
        // to an empty string.
        val myUserId = (if (auth is AuthState.LoggedIn) auth.userId else null) ?: userProfile.id ?: ""
        return supabaseRepo.getDmChannelId(myUserId, partnerUserId)
    }

    fun deleteDirectMessage(messageId: String, partnerUserId: String, onComplete: (Boolean) -> Unit = {}) {
        val auth = authState
        val myUserId = (if (auth is AuthState.LoggedIn) auth.userId else null) ?: return
        val dmChannelId = supabaseRepo.getDmChannelId(myUserId, partnerUserId)

        viewModelScope.launch {
            try {
                val res = supabaseRepo.deleteCommunityMessage(messageId)
                if (res.isSuccess) {
                    val msgs = supabaseRepo.loadDirectMessages(dmChannelId)
                    directChatMessages = msgs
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

    // --- Sync logic ---
    private suspend fun syncToCloud(userId: String) {
        // Runs on the IO dispatcher. One catch covers both uploads, so if the watchlist sync
        // throws, the history sync is skipped and nothing reaches the caller.
        withContext(Dispatchers.IO) {
            try {
                // Each list is read once, so later edits are not part of this upload.
                val localWatchlist = watchlist
                // Map to Cloud format
                val cloudWatchlist = localWatchlist.map { item ->
                    CloudWatchlistItem(
                        userId = userId,
                        animeId = item.animeId,
                        title = item.title,
                        cover = item.cover,
                        banner = item.banner,
                        score = item.score,
                        genres = item.genres,
                        episodes = item.episodes,
                        status = item.status,
                        progressEpisode = item.progressEpisode,
                        releaseYear = item.releaseYear,
                        customTags = item.customTags
                    )
                }
                supabaseRepo.syncWatchlist(userId, cloudWatchlist)

                val localHistory = history
                val cloudHistory = localHistory.map { item ->
                    CloudHistoryItem(
                        userId = userId,
                        animeId = item.animeId,
                        title = item.title,
                        cover = item.cover,
                        banner = item.banner,
                        lastEpisode = item.lastEpisode,
                        totalEpisodes = item.totalEpisodes,
                        positionMs = item.positionMs,
                        durationMs = item.durationMs
                    )
                }
                supabaseRepo.syncWatchHistory(userId, cloudHistory)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
