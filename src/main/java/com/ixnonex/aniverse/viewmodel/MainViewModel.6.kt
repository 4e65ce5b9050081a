package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.CurrentActivityMode
import com.ixnonex.aniverse.data.LevelAndStreakSystem
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.extractor.MultiAudioExtractor
import com.ixnonex.aniverse.data.extractor.MultiAudioServer
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import com.ixnonex.aniverse.data.tmdb.TmdbArtwork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal val storage       = StorageManager(application)
    internal val supabaseRepo  = SupabaseRepository(application)

    fun setAppForeground(isInForeground: Boolean) {
        // Repeated calls with the same state return here, so presence is not sent twice.
        if (isAppInForeground == isInForeground) return
        isAppInForeground = isInForeground
        val currentUserId = (authState as? AuthState.LoggedIn)?.userId
        if (!isInForeground) {
            if (currentUserId != null) {
                viewModelScope.launch(Dispatchers.IO) {
                    try {
                        // On going to the background the user is marked offline; a failure here is
                        // ignored so the sync below still runs.
                        supabaseRepo.updateUserActivity(currentUserId, null, null, null, false)
                    } catch (_: Exception) {}
                    syncTimeSpentAndReadingToCloud()
                }
            }
        } else {
            if (currentUserId != null) {
                updatePresenceHeartbeat()
            }
        }
    }

    fun setActivityMode(mode: CurrentActivityMode) {
        currentActivityMode = mode
        if (mode == CurrentActivityMode.EXPLORING_APP) {
            myCurrentActivity = null
            myCurrentActivityType = null
            myCurrentActivityTargetId = null
            updateCurrentActivity(null, null, null)
        }
    }

    fun updatePresenceHeartbeat() {
        if (!isAppInForeground) return
        val currentUserId = (authState as? AuthState.LoggedIn)?.userId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // In exploring mode the heartbeat reports no activity, even if older activity
                // fields are still set.
                val actName = if (currentActivityMode == CurrentActivityMode.EXPLORING_APP) null else myCurrentActivity
                val actType = if (currentActivityMode == CurrentActivityMode.EXPLORING_APP) null else myCurrentActivityType
                val actTarget = if (currentActivityMode == CurrentActivityMode.EXPLORING_APP) null else myCurrentActivityTargetId
                supabaseRepo.updateUserActivity(currentUserId, actName, actType, actTarget, true)
            } catch (_: Exception) {}
        }
    }

    fun loadTmdbArtwork(anime: Anime) {
        if (tmdbArtworks.containsKey(anime.id)) return
        viewModelScope.launch {
            try {
                val artwork = withContext(Dispatchers.IO) {
                    com.ixnonex.aniverse.data.tmdb.fetchTmdbArtwork(anime)
                }
                // A missing result is cached as an empty placeholder, so later calls for this id
                // return early instead of fetching again.
                tmdbArtworks = tmdbArtworks + (anime.id to (artwork ?: TmdbArtwork(0, "", null, null)))
            } catch (_: Exception) {
                // A failed fetch also caches the placeholder, so this anime is not retried while
                // the view model lives.
                tmdbArtworks = tmdbArtworks + (anime.id to TmdbArtwork(0, "", null, null))
            }
        }
    }

    // ── Multi-Audio Extraction ──────────────────────────────────────────────
    suspend fun getMultiAudioServers(anilistId: Int, episode: Int, title: String): List<MultiAudioServer> {
        return MultiAudioExtractor.extractServers(anilistId, episode, title)
    }

    fun refreshStorageData() {
        watchlist     = storage.getWatchlist()
        history       = storage.getHistory()
        mangaBookmarks = storage.getMangaBookmarks()
        mangaHistory   = storage.getMangaHistory()
        novelHistoryList = storage.getNovelHistory()
        // If two entries share a slug, the later one wins.
        novelHistory   = novelHistoryList.associate { it.slug to it.lastChapterSlug }
        var profile = storage.getUserProfile()

        // 1. Evaluate daily streak
        val engine = LevelAndStreakSystem
        val streakResult = engine.evaluateDailyStreak(
            profile.lastActiveDate,
            profile.streakCount,
            profile.longestStreak
        )

        // 2. Calculate total EXP and level (adding the earned exp on a new day)
        val addedExp = if (streakResult.isNewDay) streakResult.earnedExp else 0L
        val newExp = profile.exp + addedExp
        val newLevel = engine.calculateLevel(newExp)
        val defaultRank = engine.getDefaultOtakuRank(newLevel)

        // Keep player custom ranks, upgrade default/old titles automatically
        val newOtakuRank = if (profile.otakuRank == "Genin" || profile.otakuRank == "Novice" || profile.otakuRank.isBlank()) {
            defaultRank
        } else {
            profile.otakuRank
        }

        profile = profile.copy(
            exp = newExp,
            level = newLevel,
            otakuRank = newOtakuRank,
            streakCount = streakResult.newStreak,
            longestStreak = streakResult.newLongest,
            lastActiveDate = streakResult.todayStr
        )

        // Write back to local disk if streak or exp was modified
        if (streakResult.isNewDay) {
            storage.saveUserProfile(profile)
        }

        userProfile      = profile
        themeSettings    = storage.getThemeSettings()
        
        preferredServerId = storage.getPreferredServerId()
    }

    // ── Init ──────────────────────────────────────────────────────
    private var isInitialLoaded = false

    fun loadInitial() {
        if (isInitialLoaded) return
        // The flag is set before loading starts, so later calls return early even if the load
        // fails.
        isInitialLoaded = true
        loadHome()
        loadAiring()
    }

    fun loadHome(): Job = viewModelScope.launch {
        homeLoading = true
        homeError = null
        // Set when the home sections had to fall back to TMDB data
        var usedFallback = false
        try {
            try {
                supervisorScope {
                    // Loads the home sections and sets usedFallback when TMDB data was used
                }
                // With both lists empty nothing can be shown, so a connection error is reported
                // instead of the fallback notice.
                if (trending.isEmpty() && popular.isEmpty()) {
                    homeError = "No internet connection. Check your network and retry."
                } else if (usedFallback) {
                    homeError = "AniList is unavailable \u2014 showing backup data via TMDB"
                } else {
                    homeError = null
                }
                trending.take(6).forEach { loadTmdbArtwork(it) }
            } catch (e: Exception) {
                // An error replaces the message only when no trending data is on screen.
                if (trending.isEmpty()) {
                    homeError = e.message?.take(120) ?: "Something went wrong. Please check your connection and retry."
                }
            }
        } finally {
            // Runs on failure or cancellation too, so the loading state never stays set.
            homeLoading = false
        }
    }
}
