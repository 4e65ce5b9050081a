package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.TimeSpentRecord
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var storage: StorageManager
    private lateinit var supabaseRepo: SupabaseRepository

    private fun deleteWatchlistItemFromCloud(animeId: Int) {
        // Does nothing unless a user is logged in.
        val loggedIn = authState as? AuthState.LoggedIn ?: return
        viewModelScope.launch(Dispatchers.IO) {
            supabaseRepo.deleteWatchlistItem(loggedIn.userId, animeId)
        }
    }

    fun syncTimeSpentAndReadingToCloud() {
        val loggedIn = authState as? AuthState.LoggedIn ?: return
        // A logged-in state without a user id skips the sync.
        val userId = loggedIn.userId ?: return
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val record = storage.getTimeSpentRecord(userId)
                
                val mangaJson = JSONArray().apply {
                    // Only the first 25 manga entries are uploaded; novels are limited to 20 and
                    // bookmarks to 25.
                    storage.getMangaHistory().take(25).forEach { item ->
                        put(JSONObject().apply {
                            put("mangaId", item.mangaId)
                            put("title", item.title)
                            put("poster", item.poster ?: "")
                            put("type", item.type ?: "Manga")
                            put("chapterId", item.chapterId)
                            put("chapterNumber", item.chapterNumber)
                            put("chapterTitle", item.chapterTitle ?: "")
                            put("pageIndex", item.pageIndex)
                            put("pageCount", item.pageCount)
                            put("updatedAt", item.updatedAt)
                        })
                    }
                }.toString()
                
                val novelJson = JSONArray().apply {
                    storage.getNovelHistory().take(20).forEach { item ->
                        put(JSONObject().apply {
                            put("slug", item.slug)
                            put("title", item.title)
                            put("cover", item.cover)
                            put("lastChapterSlug", item.lastChapterSlug)
                            put("lastChapterTitle", item.lastChapterTitle)
                            put("timestamp", item.timestamp)
                        })
                    }
                }.toString()
                
                val bookmarkJson = JSONArray().apply {
                    storage.getMangaBookmarks().take(25).forEach { item ->
                        put(JSONObject().apply {
                            put("mangaId", item.mangaId)
                            put("title", item.title)
                            put("poster", item.poster ?: "")
                            put("type", item.type ?: "Manga")
                            put("latestChapter", item.latestChapter ?: "")
                            put("updatedAt", item.updatedAt)
                        })
                    }
                }.toString()

                // All-time totals take the higher of local and cloud; cloud daily/weekly values
                // only count when the cloud profile was last active today.
                val cloudProfile = cloudProfile
                val todayStr = TimeSpentRecord.getTodayDateString()
                val isSameDay = cloudProfile?.lastActiveDate == todayStr

                // Taking the max means a sync never lowers an all-time total, whether the device
                // or the cloud holds the larger value.
                val targetAllAnime = Math.max(record.allTime.animeSeconds, cloudProfile?.timeSpentAnime ?: 0L)
                val targetAllManga = Math.max(record.allTime.mangaSeconds, cloudProfile?.timeSpentManga ?: 0L)
                val targetAllNovel = Math.max(record.allTime.novelSeconds, cloudProfile?.timeSpentNovel ?: 0L)
                val targetAllApp = Math.max(record.allTime.appSeconds, cloudProfile?.timeSpentApp ?: 0L)

                val mediaSum = targetAllAnime + targetAllManga + targetAllNovel
                val targetAllSum = mediaSum + targetAllApp

                // Daily and weekly sums count only anime, manga and novel seconds, not app
                // seconds. A negative sum is clamped to zero.
                val localDailySum = (record.daily.animeSeconds + record.daily.mangaSeconds + record.daily.novelSeconds).coerceAtLeast(0L)
                val localWeeklySum = (record.weekly.animeSeconds + record.weekly.mangaSeconds + record.weekly.novelSeconds).coerceAtLeast(0L)
                val mediaCap = mediaSum.coerceAtLeast(0L)

                // Cloud daily time only counts when the cloud was last active today. Otherwise the
                // local day stands alone.
                val dailyCandidate = if (isSameDay) {
                    Math.max(localDailySum, Math.min(cloudProfile?.dailyTimeSpent ?: 0L, mediaCap))
                } else {
                    localDailySum
                }
                // Daily time can never exceed all-time media time. Example: anime 3000 + manga
                // 1000 + novel 0 gives a cap of 4000; a same-day cloud daily of 5000 is cut to
                // 4000, and max with a local 1200 gives 4000.
                val targetDailySum = Math.min(dailyCandidate, mediaCap)

                // Weekly cloud time is also dropped unless the cloud was active today, then capped
                // like the daily value.
                val cloudWeekly = if (isSameDay) Math.min(cloudProfile?.weeklyTimeSpent ?: 0L, mediaCap) else 0L
                val targetWeeklySum = Math.min(Math.max(localWeeklySum, cloudWeekly), mediaCap)

                supabaseRepo.updateProfile(
                    userId = userId,
                    timeSpentAnime = targetAllAnime,
                    timeSpentManga = targetAllManga,
                    timeSpentNovel = targetAllNovel,
                    timeSpentApp = targetAllApp,
                    totalTimeSpent = targetAllSum,
                    weeklyTimeSpent = targetWeeklySum,
                    dailyTimeSpent = targetDailySum,
                    mangaHistoryJson = mangaJson,
                    novelHistoryJson = novelJson,
                    mangaBookmarksJson = bookmarkJson,
                    isWatchlistPrivate = userProfile.isWatchlistPrivate,
                    isWatchHistoryPrivate = userProfile.isWatchHistoryPrivate,
                    isMangaPrivate = userProfile.isMangaPrivate,
                    isNovelPrivate = userProfile.isNovelPrivate
                )
            } catch (e: Exception) {
                // A failed sync is only logged; nothing retries it.
                e.printStackTrace()
            }
        }
    }

}
