package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.AniListRepository
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.download.DownloadManager
import com.ixnonex.aniverse.data.manga.MangaCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var browseJob: Job? = null
    private val repo = AniListRepository()
    private val downloadManager = DownloadManager(application)

    fun loadMoreHomeExplore() {
        // Skips while a page is in flight, and for good once an empty page has marked the end of
        // the list.
        if (homeExploreLoading || !homeExploreHasMore) return
        viewModelScope.launch {
            homeExploreLoading = true
            try {
                val nextPage = homeExplorePage + 1
                val more = repo.list("TRENDING_DESC", nextPage, 20)
                if (more.isEmpty()) {
                    homeExploreHasMore = false
                } else {
                    homeExplore = homeExplore + more
                    // The page only advances on a non-empty result, so a failed page is requested
                    // again on the next call.
                    homeExplorePage = nextPage
                }
            } catch (e: Exception) {
                // A failed page leaves the current list unchanged.
            } finally {
                homeExploreLoading = false
            }
        }
    }

    fun loadBrowse(
        page: Int = 1,
        search: String = "",
        genre: String? = null,
        status: String? = null,
        sort: String = "Popular",
        year: Int? = null,
        format: String? = null,
        isTmdbSource: Boolean = false
    ) {
        // Cancelling the previous browse job keeps a slower, older request from overwriting
        // results for newer filters.
        browseJob?.cancel()
        browseJob = viewModelScope.launch {
            loadBrowseBody(page, search, genre, status, sort, year, format, isTmdbSource)
        }
    }

    fun loadAiring(): Job = viewModelScope.launch {
        airingLoading = true
        airingError = null
        try {
            airing = withContext(Dispatchers.IO) {
                loadAiringOnIo()
            }
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception has no message.
            airingError = e.message ?: "Could not load upcoming airing anime."
        } finally {
            airingLoading = false
        }
    }

    /**
     * Sources are checked in this order and the first match wins, so the selected anime and loaded
     * lists take priority over the history, watchlist and download fallbacks.
     */
    fun findKnownAnime(id: Int): Anime? =
        selected?.takeIf { it.id == id }
            ?: trending.firstOrNull { it.id == id }
            ?: popular.firstOrNull { it.id == id }
            ?: topRated.firstOrNull { it.id == id }
            ?: newReleases.firstOrNull { it.id == id }
            ?: upcomingAnime.firstOrNull { it.id == id }
            ?: actionAnime.firstOrNull { it.id == id }
            ?: fantasyAnime.firstOrNull { it.id == id }
            ?: scifiAnime.firstOrNull { it.id == id }
            ?: romanceAnime.firstOrNull { it.id == id }
            ?: browse.firstOrNull { it.id == id }
            ?: homeExplore.firstOrNull { it.id == id }
            ?: airing.firstOrNull { it.anime.id == id }?.anime
            ?: history.find { it.animeId == id }?.let {
                Anime(id = it.animeId, title = it.title, cover = it.cover, banner = it.banner, episodes = it.totalEpisodes, score = null, genres = emptyList())
            }
            ?: watchlist.find { it.animeId == id }?.let {
                Anime(id = it.animeId, title = it.title, cover = it.cover, banner = it.banner, episodes = it.episodes, score = it.score, genres = it.genres)
            }
            ?: downloadManager.downloadedAnime.value.find { it.animeId == id }?.let {
                // The cover is used as the banner here too, since the downloaded entry only
                // supplies a cover.
                Anime(id = it.animeId, title = it.title, cover = it.cover, banner = it.cover, episodes = it.episodesCount, score = null, genres = emptyList())
            }

    /**
     * Pools are flattened in order, so home lists win over search results, bookmarks, history and
     * downloads.
     */
    fun findKnownManga(mangaId: String): MangaCard? {
        val pools = listOf(
            mangaHome.trending,
            mangaHome.latest,
            mangaHome.newRelease,
            mangaSearchResults,
            mangaBookmarks.map { MangaCard(it.mangaId, it.title, it.poster, it.type) },
            mangaHistory.map { MangaCard(it.mangaId, it.title, it.poster, it.type) },
            downloadManager.downloadedManga.value.map { MangaCard(it.mangaId, it.title, it.poster) }
        ).flatten()
        // Exact id match, or a known id contained in the requested one.
        return pools.firstOrNull { card ->
            card.id == mangaId ||
                (card.id.isNotBlank() && mangaId.contains(card.id))
        }
    }
}
