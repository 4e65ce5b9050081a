package com.ixnonex.aniverse.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.tracker.MalTrackerClient
import com.ixnonex.aniverse.data.tracker.TrackerSettings
import com.ixnonex.aniverse.data.tracker.TrackerSyncManager
import com.ixnonex.aniverse.data.tracker.TrackerSyncResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Tracker accounts and settings are written to storage first and then mirrored into view state, so
 * storage stays the source the sync pull reads back from.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val storage = StorageManager(application)

    /**
     * Each connect path saves the account before calling syncTrackers, because that sync reloads
     * the MAL account from storage and would otherwise overwrite it with the old value.
     */
    fun handleMalAuthToken(token: String, onComplete: ((Boolean, String?) -> Unit)? = null) {
        viewModelScope.launch {
            setTrackerSyncing(true)
            try {
                // Trimmed so whitespace around a pasted token is not sent with it.
                val cleanToken = token.trim()
                val account = MalTrackerClient.fetchViewer(cleanToken)
                storage.saveMalAccount(account)
                setMalAccount(account)
                setTrackerSyncMessage("Connected to MyAnimeList as ${account.username}")
                pushMalSyncToCloud(account)
                // syncTrackers launches its own coroutine and returns at once, so onComplete below
                // reports success before the pull has finished.
                syncTrackers()
                onComplete?.invoke(true, "Connected to MyAnimeList as ${account.username}")
            } catch (e: Exception) {
                Log.e("MainViewModel", "MAL auth token failed", e)
                val message = "MAL connection error: ${e.message}"
                setTrackerSyncMessage(message)
                onComplete?.invoke(false, message)
            } finally {
                setTrackerSyncing(false)
            }
        }
    }

    fun handleMalAuthCode(code: String, onComplete: ((Boolean, String?) -> Unit)? = null) {
        viewModelScope.launch {
            setTrackerSyncing(true)
            try {
                val account = MalTrackerClient.exchangeCodeForToken(code)
                storage.saveMalAccount(account)
                setMalAccount(account)
                setTrackerSyncMessage("Connected to MyAnimeList as ${account.username}")
                pushMalSyncToCloud(account)
                syncTrackers()
                onComplete?.invoke(true, "Connected to MyAnimeList as ${account.username}")
            } catch (e: Exception) {
                Log.e("MainViewModel", "MAL auth failed", e)
                val message = "MAL connection error: ${e.message}"
                setTrackerSyncMessage(message)
                onComplete?.invoke(false, message)
            } finally {
                setTrackerSyncing(false)
            }
        }
    }

    fun connectMalByUsername(username: String, onComplete: ((Boolean, String?) -> Unit)? = null) {
        viewModelScope.launch {
            setTrackerSyncing(true)
            try {
                val account = MalTrackerClient.fetchUserByUsername(username)
                storage.saveMalAccount(account)
                setMalAccount(account)
                setTrackerSyncMessage("Imported MyAnimeList user @${account.username}")
                pushMalSyncToCloud(account)
                syncTrackers()
                onComplete?.invoke(true, "Imported MAL profile for @${account.username}")
            } catch (e: Exception) {
                Log.e("MainViewModel", "MAL username import failed", e)
                val message = "MAL import failed: ${e.message}"
                setTrackerSyncMessage(message)
                onComplete?.invoke(false, message)
            } finally {
                setTrackerSyncing(false)
            }
        }
    }

    fun disconnectAniList() {
        storage.saveAniListAccount(null)
        setAniListAccount(null)
        pushAniListSyncToCloud(null)
        setTrackerSyncMessage("Disconnected from AniList")
    }

    fun disconnectMal() {
        storage.saveMalAccount(null)
        setMalAccount(null)
        pushMalSyncToCloud(null)
        setTrackerSyncMessage("Disconnected from MyAnimeList")
    }

    fun updateTrackerSettings(settings: TrackerSettings) {
        storage.saveTrackerSettings(settings)
        setTrackerSettings(settings)
    }

    /**
     * onComplete is called only when the pull succeeds; on failure only the sync message reports
     * it.
     */
    fun syncTrackers(onComplete: ((TrackerSyncResult) -> Unit)? = null) {
        viewModelScope.launch {
            setTrackerSyncing(true)
            try {
                val result = TrackerSyncManager.pullFromTrackers(storage)
                // The pull is handed storage, so every tracked value is re-read from it here to
                // show whatever the pull changed.
                setWatchlist(storage.getWatchlist())
                setHistory(storage.getHistory())
                setAniListAccount(storage.getAniListAccount())
                setMalAccount(storage.getMalAccount())
                setTrackerSettings(storage.getTrackerSettings())
                setTrackerSyncMessage("Synced ${result.totalPulled} items (${result.updatedLocal} updated)")
                onComplete?.invoke(result)
            } catch (e: Exception) {
                Log.e("MainViewModel", "Tracker sync failed", e)
                setTrackerSyncMessage("Sync failed: ${e.message}")
            } finally {
                setTrackerSyncing(false)
            }
        }
    }

    /**
     * The Job is returned so a caller can wait for or cancel the load.
     */
    fun loadMangaHome(forceRefresh: Boolean = false): Job {
        return viewModelScope.launch {
            loadMangaHomeData(forceRefresh)
        }
    }
}
