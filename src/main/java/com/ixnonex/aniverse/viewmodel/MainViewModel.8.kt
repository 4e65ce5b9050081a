package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.AniListRepository
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.WatchlistItem
import com.ixnonex.aniverse.data.WatchlistStatus
import com.ixnonex.aniverse.data.download.DownloadManager
import com.ixnonex.aniverse.data.novel.NovelItem
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.tracker.TrackerSyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = AniListRepository()
    private val storage = StorageManager(application)
    private val downloadManager = DownloadManager(application)

    /**
     * Blank slugs are excluded from the substring test because every slug contains an empty
     * string. The lists are searched in order, so rankings win over search results, history and
     * downloads when several entries match.
     */
    fun findKnownNovel(slug: String): NovelItem? = (
        novelRankings +
            novelPopular +
            novelLatest +
            novelLightNovels +
            novelSearchResults +
            novelHistoryList.map { NovelItem(it.slug, it.title, it.cover) } +
            downloadManager.downloadedNovels.value.map { NovelItem(it.novelSlug, it.title, it.cover) }
        )
        .firstOrNull { it.slug == slug || (it.slug.isNotBlank() && slug.contains(it.slug)) }

    fun openDetail(id: Int): Job = viewModelScope.launch {
        if (selected?.id == id) return@launch
        // Optimistically show any known anime metadata instantly, then refresh full details.
        findKnownAnime(id)?.let { selected = it }
        // The spinner shows only when no cached entry was found; otherwise the cached anime stays
        // visible while the full details load.
        detailLoading = selected == null
        detailError = null
        try {
            selected = repo.detail(id)
        } catch (e: Exception) {
            // A failed refresh keeps the cached anime and reports an error only when there is
            // nothing to show.
            if (selected == null) {
                detailError = e.message ?: "Could not load anime details."
            }
        } finally {
            detailLoading = false
        }
    }

    fun isInWatchlist(animeId: Int): Boolean = watchlist.any { it.animeId == animeId }

    fun getWatchlistItem(animeId: Int): WatchlistItem? = watchlist.find { it.animeId == animeId }

    fun getWatchlistStatus(animeId: Int): WatchlistStatus? = getWatchlistItem(animeId)?.watchlistStatus

    fun getWatchlistCount(status: WatchlistStatus): Int =
        if (status == WatchlistStatus.ALL) watchlist.size else watchlist.count { it.watchlistStatus == status }

    fun toggleWatchlist(anime: Anime, defaultStatus: WatchlistStatus = WatchlistStatus.PLAN_TO_WATCH): Boolean {
        // This is read before the storage toggle, because the prior state decides whether the item
        // is deleted from or pushed to the cloud and trackers.
        val wasInWatchlist = isInWatchlist(anime.id)
        val result = storage.toggleWatchlist(anime, defaultStatus.id)
        watchlist = storage.getWatchlist()

        if (wasInWatchlist) {
            deleteWatchlistItemFromCloud(anime.id)
            deleteWatchlistItemFromTrackers(anime.id, anime.idMal)
        } else {
            syncWatchlistItemToCloud(anime.id)
            syncWatchlistItemToTrackers(anime.id, anime.idMal)
        }
        return result
    }

    fun setWatchlistStatus(anime: Anime, status: WatchlistStatus) {
        storage.setWatchlistStatus(anime.id, status.id, anime)
        watchlist = storage.getWatchlist()
        syncWatchlistItemToCloud(anime.id)
        syncWatchlistItemToTrackers(anime.id, anime.idMal)
    }

    fun setWatchlistStatus(animeId: Int, status: WatchlistStatus) {
        storage.setWatchlistStatus(animeId, status.id)
        watchlist = storage.getWatchlist()
        syncWatchlistItemToCloud(animeId)
        syncWatchlistItemToTrackers(animeId)
    }

    fun removeFromWatchlist(animeId: Int) {
        storage.removeFromWatchlist(animeId)
        watchlist = storage.getWatchlist()
        deleteWatchlistItemFromCloud(animeId)
        deleteWatchlistItemFromTrackers(animeId)
    }

    fun incrementWatchlistProgress(animeId: Int) {
        storage.incrementWatchlistProgress(animeId)
        watchlist = storage.getWatchlist()
        syncWatchlistItemToCloud(animeId)
        syncWatchlistItemToTrackers(animeId)
    }

    fun updateWatchlistDetails(
        animeId: Int,
        status: WatchlistStatus? = null,
        progressEpisode: Int? = null,
        customTags: List<String>? = null,
        anime: Anime? = null
    ) {
        storage.setWatchlistDetails(animeId, status?.id, progressEpisode, customTags, anime)
        watchlist = storage.getWatchlist()
        syncWatchlistItemToCloud(animeId)
        syncWatchlistItemToTrackers(animeId, anime?.idMal)
    }

    fun addWatchlistCustomTag(animeId: Int, tag: String) {
        val item = getWatchlistItem(animeId) ?: return
        if (tag !in item.customTags) {
            storage.setWatchlistDetails(animeId, customTags = item.customTags + tag)
            watchlist = storage.getWatchlist()
        }
    }

    fun removeWatchlistCustomTag(animeId: Int, tag: String) {
        val item = getWatchlistItem(animeId) ?: return
        storage.setWatchlistDetails(animeId, customTags = item.customTags.filterNot { it == tag })
        watchlist = storage.getWatchlist()
    }

    fun recordHistory(anime: Anime, episode: Int, positionMs: Long = 0, durationMs: Long = 0) {
        storage.recordProgress(anime, episode, positionMs, durationMs)
        history = storage.getHistory()
        // The watchlist is reloaded before the membership check, since recording progress can
        // change it.
        watchlist = storage.getWatchlist()
        syncHistoryItemToCloud(anime.id)
        
        if (isInWatchlist(anime.id)) {
            syncWatchlistItemToCloud(anime.id)
            syncWatchlistItemToTrackers(anime.id, anime.idMal)
        } else if (trackerSettings.syncOnEpisodeComplete) {
            viewModelScope.launch {
                TrackerSyncManager.pushWatchlistUpdate(
                    storage = storage,
                    animeId = anime.id,
                    malId = anime.idMal,
                    status = "watching",
                    progressEpisode = episode,
                    score = anime.score?.toDouble()
                )
            }
        }
        
        // Accrue watchtime EXP (20 EXP per 1 minute)
        if (positionMs > 0 && authState is AuthState.LoggedIn) {
            // Only whole minutes are credited and the remainder carries over. From a mark of 0, a
            // position of 150000 ms earns 2 minutes (40 EXP) and moves the mark to 120000. Seeking
            // backwards gives a negative difference and earns nothing.
            val animeId = anime.id
            val lastTrackedMs = watchtimeExpTrackerMs[animeId] ?: 0L
            val diffMs = positionMs - lastTrackedMs
            val diffMins = diffMs / 60000L
            if (diffMins >= 1L) {
                watchtimeExpTrackerMs[animeId] = lastTrackedMs + (diffMins * 60000L)
                val earned = diffMins * 20L
                addExp(earned, "Watchtime: ${diffMins}m of ${anime.title}")
            }
        }
    }

    fun getSavedPosition(animeId: Int, episode: Int): Long = storage.getEpisodePosition(animeId, episode)

    fun removeHistory(animeId: Int) {
        storage.removeHistory(animeId)
        history = storage.getHistory()
    }

    /**
     * Kept in memory per anime, not per episode, so a new episode earns nothing until its position
     * passes the stored mark.
     */
    private val watchtimeExpTrackerMs = mutableMapOf<Int, Long>()
    suspend fun searchAniListAnime(query: String): List<Anime> = withContext(Dispatchers.IO) {
        // Any failure returns an empty list. Only the first 20 results are fetched.
        runCatching {
            repo.list(page = 1, perPage = 20, search = query)
        }.getOrDefault(emptyList())
    }

}
