package com.ixnonex.aniverse.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.tracker.AniListAccount
import com.ixnonex.aniverse.data.tracker.AniListTrackerClient
import com.ixnonex.aniverse.data.tracker.MalAccount
import com.ixnonex.aniverse.data.tracker.TrackerSyncManager
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var storage: StorageManager
        private set

    fun syncWatchlistItemToTrackers(animeId: Int, malId: Int?) {
        viewModelScope.launch {
            // Nothing is pushed when the anime has no watchlist entry.
            val item = getWatchlistItem(animeId) ?: return@launch
            TrackerSyncManager.pushWatchlistUpdate(
                storage = storage,
                animeId = animeId,
                malId = malId,
                status = item.status,
                episodeProgress = item.progressEpisode,
                score = item.score?.toDouble()
            )
        }
    }

    fun deleteWatchlistItemFromTrackers(animeId: Int, malId: Int? = null) {
        viewModelScope.launch {
            TrackerSyncManager.pushWatchlistDelete(
                storage = storage,
                animeId = animeId,
                malId = malId
            )
        }
    }

    fun pushAniListSyncToCloud(account: AniListAccount) {
        // Auth state is read once, before launching. When the user is not logged in, the cloud
        // push is skipped without any message.
        val authenticatedState = getAuthState() as? AuthState.LoggedIn ?: return
        viewModelScope.launch {
            syncAniListToCloud(
                account = account,
                viewModel = this@MainViewModel,
                authenticatedState = authenticatedState
            )
        }
    }

    fun pushMalSyncToCloud(account: MalAccount) {
        val authenticatedState = getAuthState() as? AuthState.LoggedIn ?: return
        viewModelScope.launch {
            syncMalToCloud(
                account = account,
                viewModel = this@MainViewModel,
                authenticatedState = authenticatedState
            )
        }
    }

    fun handleAniListAuthToken(token: String, onComplete: ((Boolean, String) -> Unit)? = null) {
        viewModelScope.launch {
            isTrackerSyncing = true
            try {
                // Surrounding whitespace is removed from the token before the lookup.
                val account = AniListTrackerClient.fetchViewer(token.trim())
                // The account is saved before the in-memory state is set, so a failed save leaves
                // aniListAccount unchanged and reports through the catch.
                storage.saveAniListAccount(account)
                aniListAccount = account
                trackerSyncMessage = "Connected to AniList as ${account.username}"
                // This only launches its own coroutine, so the cloud push can still be running
                // after syncTrackers starts and after isTrackerSyncing is reset.
                pushAniListSyncToCloud(account)
                syncTrackers()
                onComplete?.invoke(true, "Connected to AniList as ${account.username}")
            } catch (e: Exception) {
                Log.e("MainViewModel", "AniList auth failed", e)
                val message = "AniList connection error: ${e.message}"
                trackerSyncMessage = message
                onComplete?.invoke(false, message)
            } finally {
                // Runs on success and on failure, so the syncing flag never stays set after an
                // attempt.
                isTrackerSyncing = false
            }
        }
    }

    fun connectAniListByUsername(username: String, onComplete: ((Boolean, String) -> Unit)? = null) {
        viewModelScope.launch {
            isTrackerSyncing = true
            try {
                val account = AniListTrackerClient.fetchUserByUsername(username)
                storage.saveAniListAccount(account)
                aniListAccount = account
                trackerSyncMessage = "Imported AniList user @${account.username}"
                pushAniListSyncToCloud(account)
                syncTrackers()
                onComplete?.invoke(true, "Imported AniList profile for @${account.username}")
            } catch (e: Exception) {
                Log.e("MainViewModel", "AniList username import failed", e)
                val message = "AniList import failed: ${e.message}"
                trackerSyncMessage = message
                onComplete?.invoke(false, message)
            } finally {
                isTrackerSyncing = false
            }
        }
    }

}
