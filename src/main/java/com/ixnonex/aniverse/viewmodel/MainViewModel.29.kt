package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.TimeSpentRecord
import com.ixnonex.aniverse.data.manga.MangaBookmarkItem
import com.ixnonex.aniverse.data.manga.MangaChapter
import com.ixnonex.aniverse.data.manga.MangaHistoryItem
import com.ixnonex.aniverse.data.manga.MangaInfo
import com.ixnonex.aniverse.data.novel.NovelChapter
import com.ixnonex.aniverse.data.novel.NovelDetail
import com.ixnonex.aniverse.data.novel.NovelHistoryItem
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import kotlinx.coroutines.launch
import org.json.JSONArray

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val storage = StorageManager(application)
    private val supabaseRepo = SupabaseRepository()

    // Cached detail screen data
    data class CachedNovelDetail(val detail: NovelDetail, val chapters: List<NovelChapter>, val maxPage: Int)
    fun resetTimeSpentStats(onComplete: (() -> Unit)?) {
        // Read before launching, so the cloud reset targets whoever was logged in when the reset
        // was requested.
        val userId = (authState as? AuthState.LoggedIn)?.userId
        viewModelScope.launch {
            val updated = TimeSpentRecord().checkAndReset()

            // Optimistic local update
            storage.saveTimeSpentRecord(updated, userId)
            timeSpentRecord = updated
            userProfile = userProfile.copy(
                animeTimeSpentMs = 0L,
                mangaTimeSpentMs = 0L,
                novelTimeSpentMs = 0L,
                totalTimeSpentMs = 0L,
                weeklyTimeSpentMs = 0L
            )
            storage.saveUserProfile(userProfile)

            // Logged out or blank id: the reset stays local only, and the callback still fires.
            if (userId.isNullOrBlank()) {
                onComplete?.invoke()
                return@launch
            }

            // Cloud persist; the cached cloud profile is only cleared once the update went through
            try {
                // Any failure here leaves the local reset in place and cloudProfile untouched. The
                // catch below keeps onComplete from being skipped.
                supabaseRepo.updateProfile(
                    userId = userId,
                    animeTimeSpentMs = 0L,
                    mangaTimeSpentMs = 0L,
                    novelTimeSpentMs = 0L,
                    totalTimeSpentMs = 0L,
                    weeklyTimeSpentMs = 0L,
                    dailyTimeSpentMs = 0L,
                    monthlyTimeSpentMs = 0L
                )
                // Daily and monthly totals are zeroed here and in the cloud call but not in
                // userProfile above. A null cloudProfile stays null.
                cloudProfile = cloudProfile?.copy(
                    animeTimeSpentMs = 0L,
                    mangaTimeSpentMs = 0L,
                    novelTimeSpentMs = 0L,
                    totalTimeSpentMs = 0L,
                    weeklyTimeSpentMs = 0L,
                    dailyTimeSpentMs = 0L,
                    monthlyTimeSpentMs = 0L
                )
            } catch (_: Exception) {}

            // Runs whether the cloud update succeeded, failed or was skipped, because the
            // exception above is swallowed.
            onComplete?.invoke()
        }
    }

    fun updatePrivacySettings(
        isWatchlistPrivate: Boolean? = null,
        isWatchHistoryPrivate: Boolean? = null,
        isMangaPrivate: Boolean? = null,
        isNovelPrivate: Boolean? = null
    ) {
        // A null argument keeps the current value, so updatePrivacySettings(isMangaPrivate = true)
        // changes only the manga flag.
        val newProfile = userProfile.copy(
            isWatchlistPrivate = isWatchlistPrivate ?: userProfile.isWatchlistPrivate,
            isWatchHistoryPrivate = isWatchHistoryPrivate ?: userProfile.isWatchHistoryPrivate,
            isMangaPrivate = isMangaPrivate ?: userProfile.isMangaPrivate,
            isNovelPrivate = isNovelPrivate ?: userProfile.isNovelPrivate
        )
        userProfile = newProfile
        storage.saveUserProfile(newProfile)

        val userId = (authState as? AuthState.LoggedIn)?.userId
        if (userId != null) {
            // Sends all four flags from newProfile, not just the changed one, so the cloud gets
            // the full local state. A failure is only logged and the local change stays.
            viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                try {
                    supabaseRepo.updateProfile(
                        userId = userId,
                        isWatchlistPrivate = newProfile.isWatchlistPrivate,
                        isWatchHistoryPrivate = newProfile.isWatchHistoryPrivate,
                        isMangaPrivate = newProfile.isMangaPrivate,
                        isNovelPrivate = newProfile.isNovelPrivate
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Null or blank input gives an empty list. Any malformed element makes the whole result empty
     * rather than partial.
     */
    fun parsePublicMangaHistory(json: String?): List<MangaHistoryItem> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        MangaHistoryItem(
                            mangaId = o.optString("mangaId"),
                            title = o.optString("title"),
                            poster = o.optString("poster").ifBlank { null },
                            type = o.optString("type", "Manga"),
                            chapterId = o.optString("chapterId", ""),
                            chapterNumber = o.optString("chapterNumber", ""),
                            chapterTitle = o.optString("chapterTitle").ifBlank { null },
                            pageIndex = o.optInt("pageIndex", 0),
                            pageCount = o.optInt("pageCount", 0),
                            updatedAt = o.optLong("updatedAt", System.currentTimeMillis())
                        )
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Same all-or-nothing parsing as the manga history.
     */
    fun parsePublicNovelHistory(json: String?): List<NovelHistoryItem> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        NovelHistoryItem(
                            slug = o.optString("slug"),
                            title = o.optString("title"),
                            cover = o.optString("cover"),
                            lastChapterSlug = o.optString("lastChapterSlug"),
                            lastChapterTitle = o.optString("lastChapterTitle"),
                            timestamp = o.optLong("timestamp", 0L)
                        )
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Same all-or-nothing parsing. Type defaults to "Manga", and blank poster or latestChapter
     * becomes null.
     */
    fun parsePublicMangaBookmarks(json: String?): List<MangaBookmarkItem> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        MangaBookmarkItem(
                            mangaId = o.optString("mangaId"),
                            title = o.optString("title"),
                            poster = o.optString("poster").ifBlank { null },
                            type = o.optString("type", "Manga"),
                            latestChapter = o.optString("latestChapter").ifBlank { null },
                            updatedAt = o.optLong("updatedAt", System.currentTimeMillis())
                        )
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    data class CachedMangaDetail(val resolvedId: String, val info: MangaInfo, val chapters: List<MangaChapter>)
}
