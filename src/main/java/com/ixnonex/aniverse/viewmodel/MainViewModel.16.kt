package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.ixnonex.aniverse.data.ActivityTimeStats
import com.ixnonex.aniverse.data.LevelAndStreakSystem
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.TimeSpentRecord
import com.ixnonex.aniverse.data.UserProfile
import com.ixnonex.aniverse.data.supabase.CloudProfile
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import com.ixnonex.aniverse.data.tracker.AniListAccount
import com.ixnonex.aniverse.data.tracker.MalAccount
import org.json.JSONObject
import kotlin.math.max

// This excerpt shows part of MainViewModel: loading a user's cloud profile, applying it to the local
// user profile, streaks, time statistics and linked tracker accounts, then triggering follow-up syncs.
// Members used here and declared elsewhere in the class:
//   var cloudProfile: CloudProfile?
//   var userProfile: UserProfile
//   var aniListAccount: AniListAccount?
//   var malAccount: MalAccount?
//   var timeSpentRecord: TimeSpentRecord
//   fun pushAniListSyncToCloud(account: AniListAccount)
//   fun pushMalSyncToCloud(account: MalAccount)
//   fun syncTrackers(function: ((Any?) -> Unit)? = null)
//   fun loadWelcomeTemplate()
/**
 * ViewModel yang menyimpan seluruh state aplikasi (UI, preferensi, pengguna).
 */
class MainViewModel(private val application: Application) : AndroidViewModel(application) {

    private val storage = StorageManager(application)
    private val supabaseRepo = SupabaseRepository(application)
    private val watchtimeExpTrackerMs = mutableMapOf<Int, Long>()


    // --- Profile Sync ---

    suspend fun loadCloudProfile(userId: String) {
        try {
            val profile = supabaseRepo.getProfile(userId)
            // Assigned even when null, so a missing cloud profile clears the cached one. Local
            // state is left untouched.
            cloudProfile = profile
            if (profile != null) {
                // Cleared on every successful load so amounts tracked for a previous profile do
                // not carry over.
                watchtimeExpTrackerMs.clear()
                // Local values are reused only when the signed-in profile already belongs to this
                // userId; otherwise EXP starts at 0 and both streaks at 1, so one account's
                // progress never merges into another's.
                val currentXp = if (userProfile.id == userId) userProfile.exp else 0L
                val currentStreak = if (userProfile.id == userId) userProfile.streakCount else 1
                val currentLongest = if (userProfile.id == userId) userProfile.longestStreak else 1
                val currentDate = if (userProfile.id == userId) userProfile.lastActiveDate else null

                val remoteStreak = profile.streakCount ?: currentStreak
                val remoteLongest = profile.longestStreak ?: currentLongest
                val remoteDate = profile.lastActiveDate ?: currentDate

                // Use the larger of the remote and local EXP
                val baseExp = max(profile.exp ?: 0L, currentXp)

                // Streak state comes from the cloud where present, falling back to local values
                // per field.
                val streakEval = LevelAndStreakSystem.evaluateDailyStreak(
                    lastActiveDateStr = remoteDate,
                    currentStreak = remoteStreak,
                    currentLongest = remoteLongest
                )

                var newExp = baseExp
                // earnedExp is added only on the first load of a new day, so reloading on the same
                // day does not grant the streak reward again.
                if (streakEval.isNewDay) {
                    newExp += streakEval.earnedExp
                }
                val finalLevel = LevelAndStreakSystem.calculateLevel(newExp)
                val expectedTier = LevelAndStreakSystem.getDefaultOtakuRank(finalLevel)
                // A non-blank rank stored in the cloud overrides the rank derived from the level.
                val finalTier = if (!profile.otakuRank.isNullOrBlank()) profile.otakuRank!! else expectedTier

                val activeUserId = profile.id
                // The email of the current session takes priority over the stored email.
                val activeEmail = supabaseRepo.currentUserEmail ?: (if (userProfile.id == userId) userProfile.email else null)
                val activeAvatarUrl = if (!profile.avatarUrl.isNullOrBlank()) profile.avatarUrl!! else (if (userProfile.id == userId) userProfile.avatarUrl else "")
                val activeBannerUrl = if (!profile.bannerUrl.isNullOrBlank()) profile.bannerUrl!! else (if (userProfile.id == userId) userProfile.bannerUrl else "")
                // "Otaku" and "Guest" count as placeholder names. A real local name is preferred
                // over them. With no real name anywhere, a non-blank cloud placeholder is used,
                // else "Otaku".
                val activeDisplayName = if (!profile.displayName.isNullOrBlank() && profile.displayName != "Otaku" && profile.displayName != "Guest") profile.displayName!! else {
                    if (userProfile.id == userId && userProfile.displayName != "Guest" && userProfile.displayName.isNotBlank()) userProfile.displayName else (profile.displayName?.takeIf { it.isNotBlank() } ?: "Otaku")
                }
                val activeUsername = profile.username ?: (if (userProfile.id == userId) userProfile.username else "")
                val activeBio = profile.bio ?: (if (userProfile.id == userId) userProfile.bio else "")
                val activeBioFont = profile.bioFont ?: (if (userProfile.id == userId) userProfile.bioFont else "default")
                val activeFavoriteAnime = profile.favoriteAnime ?: (if (userProfile.id == userId) userProfile.favoriteAnime else "")
                val activeAvatarDeco = profile.avatarDecoration ?: (if (userProfile.id == userId) userProfile.avatarDecorationId else null)
                val activeAvatarFrame = profile.avatarFrame ?: (if (userProfile.id == userId) userProfile.avatarFrameId else null)
                val activeTextEffect = profile.textEffect ?: (if (userProfile.id == userId) userProfile.textEffectId else null)
                val activeProfileEffect = profile.profileEffect ?: (if (userProfile.id == userId) userProfile.profileEffectId else null)
                val activeBannerTheme = profile.bannerTheme ?: (if (userProfile.id == userId) userProfile.bannerThemeId else null)
                val activeNameplate = profile.nameplate ?: (if (userProfile.id == userId) userProfile.nameplateId else null)
                val activeNameplateEmoji = profile.nameplateEmoji ?: (if (userProfile.id == userId) userProfile.nameplateEmoji else null)

                val remoteIsAdmin = profile.isAdmin ?: (if (userProfile.id == userId) userProfile.isAdmin else false)
                val remoteRole = profile.role ?: (if (userProfile.id == userId) userProfile.role else "USER")
                // A non-empty cloud role list wins. Next, a cloud isAdmin of true yields just
                // ["ADMIN"]. After that come the local roles, or an empty list for a different
                // user.
                val remoteRoles = if (!profile.roles.isNullOrEmpty()) profile.roles!! else {
                    if (profile.isAdmin == true) listOf("ADMIN") else {
                        if (userProfile.id == userId) userProfile.roles else emptyList<String>()
                    }
                }
                val remoteCustomTag = profile.customTag ?: (if (userProfile.id == userId) userProfile.customTag else null)

                val activeBannerEffect = profile.bannerEffect ?: (if (userProfile.id == userId) userProfile.bannerEffectId else "none")

                userProfile = UserProfile(
                    id = activeUserId,
                    email = activeEmail,
                    avatarUrl = activeAvatarUrl,
                    bannerUrl = activeBannerUrl,
                    displayName = activeDisplayName,
                    username = activeUsername,
                    bio = activeBio,
                    bioFont = activeBioFont,
                    favoriteAnime = activeFavoriteAnime,
                    otakuRank = finalTier,
                    avatarDecorationId = activeAvatarDeco,
                    avatarFrameId = activeAvatarFrame,
                    textEffectId = activeTextEffect,
                    profileEffectId = activeProfileEffect,
                    bannerThemeId = activeBannerTheme,
                    nameplateId = activeNameplate,
                    nameplateEmoji = activeNameplateEmoji,
                    exp = newExp,
                    level = finalLevel,
                    streakCount = streakEval.newStreak,
                    longestStreak = streakEval.newLongest,
                    lastActiveDate = streakEval.todayStr,
                    bannerEffectId = activeBannerEffect,
                    isAdmin = remoteIsAdmin,
                    role = remoteRole,
                    roles = remoteRoles,
                    customTag = remoteCustomTag
                )

                // --- Sinkronisasi Durasi Watchtime / Bermain Lintas Perangkat ---
                val localRecord = storage.getTimeSpentRecord(userId).checkAndReset()
                val remoteLastActiveDate = profile.lastActiveDate
                val todayDateStr = TimeSpentRecord.getTodayDateString()
                // Uses the raw cloud lastActiveDate, not remoteDate with its local fallback. Cloud
                // daily and weekly totals count only when that date is today; otherwise they are
                // treated as 0.
                val isRemoteToday = (remoteLastActiveDate == todayDateStr)

                val remoteAnimeAll = profile.timeSpentAnime ?: 0L
                val remoteMangaAll = profile.timeSpentManga ?: 0L
                val remoteNovelAll = profile.timeSpentNovel ?: 0L
                val remoteAppAll = profile.timeSpentApp ?: 0L
                val remoteWeeklyApp = if (isRemoteToday) (profile.weeklyTimeSpent ?: 0L) else 0L
                val remoteDailyApp = if (isRemoteToday) (profile.dailyTimeSpent ?: 0L) else 0L

                // Gabungkan statistik lokal & jarak jauh (mengambil yang terbesar/teraman)
                val mergedAll = ActivityTimeStats(
                    animeSeconds = max(localRecord.allTime.animeSeconds, remoteAnimeAll),
                    mangaSeconds = max(localRecord.allTime.mangaSeconds, remoteMangaAll),
                    novelSeconds = max(localRecord.allTime.novelSeconds, remoteNovelAll),
                    appSeconds = max(localRecord.allTime.appSeconds, remoteAppAll)
                )

                var mergedWeekly = localRecord.weekly
                // The cloud stores only a weekly total, so any shortfall goes into appSeconds.
                // Example: cloud weekly 3600, local weekly total 1200, so appSeconds grows by 2400
                // and the local total becomes 3600. A local total that is already larger is kept.
                if (isRemoteToday && mergedWeekly.totalSeconds < remoteWeeklyApp) {
                    val diff = remoteWeeklyApp - mergedWeekly.totalSeconds
                    mergedWeekly = mergedWeekly.copy(appSeconds = mergedWeekly.appSeconds + diff)
                }

                var mergedDaily = localRecord.daily
                if (isRemoteToday && mergedDaily.totalSeconds < remoteDailyApp) {
                    val diff = remoteDailyApp - mergedDaily.totalSeconds
                    mergedDaily = mergedDaily.copy(appSeconds = mergedDaily.appSeconds + diff)
                }

                val mergedRecord = localRecord.copy(
                    daily = mergedDaily,
                    weekly = mergedWeekly,
                    allTime = mergedAll
                )
                // Saved before publishing to the in-memory state, so the stored record matches
                // what is shown.
                storage.saveTimeSpentRecord(mergedRecord, userId)
                timeSpentRecord = mergedRecord

                // Perbarui UserProfile statistik lokal
                userProfile = userProfile.copy(
                    animeSeconds = mergedAll.animeSeconds,
                    mangaSeconds = mergedAll.mangaSeconds,
                    novelSeconds = mergedAll.novelSeconds,
                    appSeconds = mergedAll.appSeconds,
                    totalSeconds = mergedAll.totalSeconds
                )
                storage.saveUserProfile(userProfile)

                // Kirim EXP, level, streak & rank ke Supabase jika hari baru atau EXP/level di cloud berbeda.
                val shouldSkipProfileUpdate = !streakEval.isNewDay && profile.exp == newExp && profile.level == finalLevel
                if (!shouldSkipProfileUpdate) {
                    // A failed cloud update is dropped. The merged profile is already saved
                    // locally, and the next load compares the values again.
                    try {
                        supabaseRepo.updateProfile(
                            userId = userId,
                            otakuRank = finalTier,
                            exp = newExp,
                            level = finalLevel,
                            streakCount = streakEval.newStreak,
                            longestStreak = streakEval.newLongest,
                            lastActiveDate = streakEval.todayStr
                        )
                    } catch (e: Exception) {
                        // ignore error
                    }
                }

                // Sinkronisasikan preferensi Anilist & MAL jika ada
                var trackersLoaded = false
                val aniListSyncStr = profile.aniListSync
                // The cloud account replaces the local one. userId, username and accessToken are
                // required. A parse failure leaves the local account unchanged and does not set
                // trackersLoaded.
                if (!aniListSyncStr.isNullOrBlank()) {
                    try {
                        val json = JSONObject(aniListSyncStr)
                        val account = AniListAccount(
                            userId = json.getInt("userId"),
                            username = json.getString("username"),
                            avatarUrl = json.optString("avatarUrl").takeIf { it.isNotBlank() },
                            accessToken = json.getString("accessToken"),
                            lastSyncedAt = json.optLong("lastSyncedAt", 0L)
                        )
                        storage.saveAniListAccount(account)
                        aniListAccount = account
                        trackersLoaded = true
                    } catch (_: Exception) {}
                } else {
                    // With no account stored in the cloud, the local one is uploaded so other
                    // devices can receive it.
                    aniListAccount?.let { pushAniListSyncToCloud(it) }
                }

                val malSyncStr = profile.malSync
                // Same rules as AniList. A missing or blank refreshToken or avatarUrl becomes
                // null, and a missing expiresAt becomes 0.
                if (!malSyncStr.isNullOrBlank()) {
                    try {
                        val json = JSONObject(malSyncStr)
                        val account = MalAccount(
                            username = json.getString("username"),
                            avatarUrl = json.optString("avatarUrl").takeIf { it.isNotBlank() },
                            accessToken = json.getString("accessToken"),
                            refreshToken = json.optString("refreshToken").takeIf { it.isNotBlank() },
                            expiresAt = json.optLong("expiresAt", 0L),
                            lastSyncedAt = json.optLong("lastSyncedAt", 0L)
                        )
                        storage.saveMalAccount(account)
                        malAccount = account
                        trackersLoaded = true
                    } catch (_: Exception) {}
                } else {
                    malAccount?.let { pushMalSyncToCloud(it) }
                }

                // Trackers sync whenever any account is present, including one that was only
                // local.
                if (trackersLoaded || aniListAccount != null || malAccount != null) {
                    syncTrackers()
                }
                loadWelcomeTemplate()
            }
        } catch (e: Throwable) {
            // Any failure ends the load here. Steps already done, such as replacing userProfile,
            // are kept.
            e.printStackTrace()
        }
    }


}
