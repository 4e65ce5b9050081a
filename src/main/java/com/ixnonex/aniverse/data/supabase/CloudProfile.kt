package com.ixnonex.aniverse.data.supabase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── CLOUD PROFILE ───────────────────────────────────────────────────────────
@Serializable
data class CloudProfile(
    val id: String = "",
    @SerialName("display_name")
    val displayName: String? = null,
    val username: String? = null,
    val bio: String? = null,
    @SerialName("bio_font")
    val bioFont: String? = null,
    @SerialName("avatar_url")
    val avatarUrl: String? = null,
    @SerialName("banner_url")
    val bannerUrl: String? = null,
    @SerialName("favorite_anime")
    val favoriteAnime: String? = null,
    @SerialName("otaku_rank")
    val otakuRank: String? = "Genin",
    @SerialName("avatar_decoration")
    val avatarDecoration: String? = null,
    @SerialName("avatar_frame")
    val avatarFrame: String? = null,
    @SerialName("text_effect")
    val textEffect: String? = null,
    @SerialName("profile_effect")
    val profileEffect: String? = null,
    @SerialName("banner_theme")
    val bannerTheme: String? = null,
    val nameplate: String? = null,
    @SerialName("nameplate_emoji")
    val nameplateEmoji: String? = null,
    @SerialName("is_admin")
    val isAdmin: Boolean? = false,
    val role: String? = null,
    val roles: List<String>? = emptyList(),
    @SerialName("custom_tag")
    val customTag: String? = null,
    val exp: Long? = 0L,
    val level: Int? = 1,
    @SerialName("streak_count")
    val streakCount: Int? = 1,
    @SerialName("longest_streak")
    val longestStreak: Int? = 1,
    @SerialName("last_active_date")
    val lastActiveDate: String? = null,
    @SerialName("banner_effect")
    val bannerEffect: String? = null,
    @SerialName("anilist_sync")
    val aniListSync: String? = null,
    @SerialName("mal_sync")
    val malSync: String? = null,
    @SerialName("time_spent_anime")
    val timeSpentAnime: Long? = 0L,
    @SerialName("time_spent_manga")
    val timeSpentManga: Long? = 0L,
    @SerialName("time_spent_novel")
    val timeSpentNovel: Long? = 0L,
    @SerialName("time_spent_app")
    val timeSpentApp: Long? = 0L,
    @SerialName("time_spent_total")
    val timeSpentTotal: Long? = 0L,
    @SerialName("weekly_time_spent")
    val weeklyTimeSpent: Long? = 0L,
    @SerialName("daily_time_spent")
    val dailyTimeSpent: Long? = 0L,
    @SerialName("manga_history_json")
    val mangaHistoryJson: String? = null,
    @SerialName("novel_history_json")
    val novelHistoryJson: String? = null,
    @SerialName("manga_bookmarks_json")
    val mangaBookmarksJson: String? = null,
    @SerialName("current_activity")
    val currentActivity: String? = null,
    @SerialName("current_activity_type")
    val currentActivityType: String? = null,
    @SerialName("current_activity_target_id")
    val currentActivityTargetId: String? = null,
    @SerialName("last_seen_at")
    val lastSeenAt: String? = null,
    @SerialName("is_online")
    val isOnline: Boolean? = false,
    @SerialName("is_watchlist_private")
    val isWatchlistPrivate: Boolean? = false,
    @SerialName("is_history_private")
    val isHistoryPrivate: Boolean? = false,
    @SerialName("is_manga_private")
    val isMangaPrivate: Boolean? = false,
    @SerialName("is_novel_private")
    val isNovelPrivate: Boolean? = false,

    @SerialName("created_at")
    val createdAt: String? = null,
    @SerialName("updated_at")
    val updatedAt: String? = null
)
