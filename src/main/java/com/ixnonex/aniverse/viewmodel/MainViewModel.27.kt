package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.BuildConfig
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.CloudHistoryItem
import com.ixnonex.aniverse.data.supabase.CloudWatchlistItem
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Part of the MainViewModel class: pulling watchlist, history and profile data
// from the cloud into local storage, and pushing single watchlist or history entries up to the cloud.
// Members used here but declared elsewhere in the class:
//   val authState: AuthState
//   var userProfile: UserProfile (private set)
//   val watchlist: List<WatchlistItem>
//   val history: List<WatchHistoryItem>
//   val animeWatchedCount: MutableIntState
//   fun parsePublicMangaHistory(json: String): List<MangaHistoryItem>
//   fun parsePublicNovelHistory(json: String): List<NovelHistoryItem>
//   fun parsePublicMangaBookmarks(json: String): List<MangaBookmarkItem>
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val storage = StorageManager(application)
    private val supabaseRepo = SupabaseRepository(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_ANON_KEY)

    suspend fun syncFromCloud(userId: String) {
        withContext(Dispatchers.IO) {
            // Any failure skips every later step. Writes already made stay, and the exception is
            // only printed.
            try {
                // Watchlist
                val cloudWatchlist = supabaseRepo.fetchWatchlist(userId)
                // The watchlist has no merge: every cloud row is written. Null genres, status,
                // progress and tags get defaults.
                cloudWatchlist.forEach { item ->
                    storage.addToWatchlistFromCloud(
                        animeId = item.animeId,
                        title = item.title,
                        cover = item.cover,
                        banner = item.banner,
                        score = item.score,
                        genres = item.genres ?: emptyList(),
                        episodes = item.episodes,
                        status = item.status ?: "plan_to_watch",
                        progressEpisode = item.progressEpisode ?: 0,
                        releaseYear = item.releaseYear,
                        customTags = item.customTags ?: emptyList()
                    )
                }
                // History — smart merge: keep the higher episode (furthest progress).
                val cloudHistory = supabaseRepo.fetchWatchHistory(userId)
                cloudHistory.forEach { item ->
                    val local = history.firstOrNull { it.animeId == item.animeId }
                    // On a tie the cloud copy wins, so for the same episode the cloud positionMs
                    // replaces the local one. Cloud episode 5 against local 7 is skipped.
                    if (local == null || item.lastEpisode >= local.lastEpisode) {
                        storage.addToHistoryFromCloud(
                            animeId        = item.animeId,
                            title          = item.title,
                            cover          = item.cover,
                            banner         = item.banner,
                            lastEpisode    = item.lastEpisode,
                            totalEpisodes  = item.totalEpisodes,
                            positionMs     = item.positionMs  ?: 0L,
                            durationMs     = item.durationMs  ?: 0L
                        )
                    }
                }

                // Without a profile, manga, novel, bookmarks and privacy settings are skipped, but
                // the watched count is still updated.
                val profile = supabaseRepo.getProfile(userId)
                if (profile != null) {
                    // Entries are recorded from last to first, so the first entry of the parsed
                    // list is recorded last. Missing cloud fields fall back to the stored entry;
                    // with neither, the chapter number becomes "1".
                    parsePublicMangaHistory(profile.mangaHistoryJson).asReversed().forEach { item ->
                        val existing = storage.getMangaHistoryItem(item.mangaId)
                        storage.recordMangaProgress(
                            mangaId = item.mangaId,
                            title = item.title,
                            poster = item.poster ?: existing?.poster,
                            type = item.type,
                            chapterId = item.chapterId.ifBlank { existing?.chapterId.orEmpty() },
                            chapterNumber = item.chapterNumber.ifBlank { existing?.chapterNumber ?: "1" },
                            chapterTitle = item.chapterTitle ?: existing?.chapterTitle,
                            pageIndex = when {
                                item.pageIndex > 0 -> item.pageIndex
                                // The stored page is kept only when the resolved chapter matches
                                // the stored one. A blank cloud chapterId resolves to the stored
                                // chapterId, so a cloud entry with no chapter and page 0 keeps the
                                // local page. A cloud entry naming chapter "12" over a stored
                                // "11", with page 0, resets to page 0.
                                existing != null && item.chapterId.ifBlank { existing.chapterId.orEmpty() } == existing.chapterId -> existing.pageIndex
                                else -> 0
                            },
                            pageCount = when {
                                // Same rule as pageIndex, so the page count always describes the
                                // chapter that is saved.
                                item.pageCount > 0 -> item.pageCount
                                existing != null && item.chapterId.ifBlank { existing.chapterId.orEmpty() } == existing.chapterId -> existing.pageCount
                                else -> 0
                            }
                        )
                    }

                    // Novel progress is written with no comparison, so the cloud chapter always
                    // replaces the local one.
                    parsePublicNovelHistory(profile.novelHistoryJson).asReversed().forEach { item ->
                        storage.recordNovelProgress(
                            novelSlug = item.slug,
                            novelTitle = item.title,
                            novelImage = item.cover,
                            chapterSlug = item.lastChapterSlug,
                            chapterName = item.lastChapterTitle
                        )
                    }

                    parsePublicMangaBookmarks(profile.mangaBookmarksJson).asReversed().forEach { item ->
                        if (!storage.isMangaBookmarked(item.mangaId)) {
                            storage.toggleMangaBookmark(
                                mangaId = item.mangaId,
                                title = item.title,
                                poster = item.poster,
                                type = item.type,
                                latestChapter = item.latestChapter
                            )
                        }
                    }

                    // Also restore private settings from profile if they exist there
                    userProfile = userProfile.copy(
                        isWatchlistPrivate = profile.isWatchlistPrivate ?: userProfile.isWatchlistPrivate,
                        isWatchHistoryPrivate = profile.isHistoryPrivate ?: userProfile.isWatchHistoryPrivate,
                        isMangaPrivate = profile.isMangaPrivate ?: userProfile.isMangaPrivate,
                        isNovelPrivate = profile.isNovelPrivate ?: userProfile.isNovelPrivate
                    )
                    storage.saveUserProfile(userProfile)
                }

                // This state is set on the main thread, after all history writes.
                withContext(Dispatchers.Main) { animeWatchedCount.intValue = history.size }
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    // Uploads the local watchlist entry for this anime when logged in
    private fun syncWatchlistItemToCloud(animeId: Int) {
        // This is a no-op when logged out or when the anime is not in the local watchlist.
        val session = authState as? AuthState.LoggedIn ?: return
        val item = watchlist.firstOrNull { it.animeId == animeId } ?: return
        // The item is captured before launch, so the upload sends the entry as it was at call
        // time. The caller does not wait for it.
        viewModelScope.launch(Dispatchers.IO) {
            supabaseRepo.upsertWatchlistItem(session.userId, CloudWatchlistItem(
                userId         = session.userId,
                animeId        = item.animeId,
                title          = item.title,
                cover          = item.cover,
                banner         = item.banner,
                score          = item.score,
                genres         = item.genres,
                episodes       = item.episodes,
                status         = item.status,
                progressEpisode= item.progressEpisode,
                releaseYear    = item.releaseYear,
                customTags     = item.customTags
            ))
        }
    }

    // Uploads the local history entry for this anime when logged in
    private fun syncHistoryItemToCloud(animeId: Int) {
        // This is a no-op when logged out or when there is no local history entry for this anime.
        val session = authState as? AuthState.LoggedIn ?: return
        val item = history.firstOrNull { it.animeId == animeId } ?: return
        viewModelScope.launch(Dispatchers.IO) {
            supabaseRepo.upsertWatchHistory(session.userId, CloudHistoryItem(
                userId        = session.userId,
                animeId       = item.animeId,
                title         = item.title,
                cover         = item.cover,
                banner        = item.banner,
                lastEpisode   = item.lastEpisode,
                totalEpisodes = item.totalEpisodes,
                positionMs    = item.positionMs,
                durationMs    = item.durationMs
            ))
        }
    }
}
