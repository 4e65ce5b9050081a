/*
 * Holds one user's profile as an immutable value, covering identity, appearance choices, progress
 * counters, time totals, current activity and privacy flags, each with a default.
 */
package com.ixnonex.aniverse.data

/**
 * Every parameter has a default, so UserProfile() alone gives a guest-like profile: displayName
 * "Guest", otakuRank "Genin", level and both streaks 1, role "USER", exp and all time totals 0,
 * and every privacy flag false. As a data class it offers copy(...), which changes chosen fields
 * and keeps the rest. Nullable fields such as role and isOnline may still be null even though
 * their defaults are not.
 */
data class UserProfile(
    val id: String? = null,
    val email: String? = null,
    val avatarUrl: String = "",
    val bannerUrl: String = "",
    val displayName: String = "Guest",
    val username: String = "",
    val bio: String = "",
    val bioFont: String = "default",
    val favoriteAnime: String = "",
    val otakuRank: String = "Genin",
    val isAdmin: Boolean = false,
    val role: String? = "USER",
    val roles: List<String> = emptyList(),
    val customTag: String? = null,
    val avatarDecorationId: String? = null,
    val avatarFrameId: String? = null, 
    val textEffectId: String? = null, 
    val profileEffectId: String? = null, 
    val bannerThemeId: String? = null,
    val nameplateId: String? = null,
    val nameplateEmoji: String? = null,
    val exp: Long = 0L, 
    val level: Int = 1, 
    val streakCount: Int = 1,
    val longestStreak: Int = 1,
    val lastActiveDate: String? = null,
    val bannerEffectId: String = "none",
    val timeSpentAnime: Long = 0L,
    val timeSpentManga: Long = 0L,
    val timeSpentNovel: Long = 0L,
    val timeSpentApp: Long = 0L,
    val timeSpentTotal: Long = 0L,
    val currentActivity: String? = null,
    val currentActivityType: String? = null,
    val currentActivityTargetId: String? = null,
    val lastSeenAt: String? = null,
    val isOnline: Boolean? = false,
    val isWatchlistPrivate: Boolean = false,
    val isWatchHistoryPrivate: Boolean = false,
    val isMangaPrivate: Boolean = false,
    val isNovelPrivate: Boolean = false
)
