/*
 * Tracks time spent in seconds across anime, manga, novels and the app, and derives totals, shares
 * and display strings from those counts. The class is immutable, so add returns a new copy that
 * callers must keep. Every derived property recomputes on each access, and all formatting goes
 * through formatDuration.
 */
package com.ixnonex.aniverse.data

data class ActivityTimeStats(
    val animeSeconds: Long = 0L,
    val mangaSeconds: Long = 0L,
    val novelSeconds: Long = 0L,
    val appSeconds: Long = 0L
) {
    /**
     * Negative counts can push the sum below zero, so it is clamped to zero. Ratios and formatting
     * then treat it as empty.
     */
    val totalSeconds: Long
        get() = (animeSeconds + mangaSeconds + novelSeconds + appSeconds).coerceAtLeast(0L)

    val totalMinutes: Long
        get() = totalSeconds / 60L

    val totalHours: Double
        get() = totalSeconds / 3600.0

    /**
     * When all counts are non-negative, this gives a share from 0 to 1. It returns 0 rather than
     * dividing by a zero total.
     */
    val animeRatio: Float
        get() = if (totalSeconds > 0L) animeSeconds.toFloat() / totalSeconds.toFloat() else 0f

    val mangaRatio: Float
        get() = if (totalSeconds > 0L) mangaSeconds.toFloat() / totalSeconds.toFloat() else 0f

    val novelRatio: Float
        get() = if (totalSeconds > 0L) novelSeconds.toFloat() / totalSeconds.toFloat() else 0f

    val appRatio: Float
        get() = if (totalSeconds > 0L) appSeconds.toFloat() / totalSeconds.toFloat() else 0f

    fun add(
        mode: CurrentActivityMode,
        secondsToAdd: Long
    ): ActivityTimeStats {
        // A zero or negative amount returns this same instance, so time is never subtracted.
        if (secondsToAdd <= 0L) return this

        return when (mode) {
            CurrentActivityMode.WATCHING_ANIME -> {
                copy(animeSeconds = animeSeconds + secondsToAdd)
            }

            CurrentActivityMode.READING_MANGA -> {
                copy(mangaSeconds = mangaSeconds + secondsToAdd)
            }

            CurrentActivityMode.READING_NOVEL -> {
                copy(novelSeconds = novelSeconds + secondsToAdd)
            }

            CurrentActivityMode.EXPLORING_APP -> {
                copy(appSeconds = appSeconds + secondsToAdd)
            }
        }
    }

    val formattedTotal: String
        get() = formatDuration(totalSeconds)

    val formattedAnime: String
        get() = formatDuration(animeSeconds)

    val formattedManga: String
        get() = formatDuration(mangaSeconds)

    val formattedNovel: String
        get() = formatDuration(novelSeconds)

    val formattedApp: String
        get() = formatDuration(appSeconds)

    fun formattedTotal(): String =
        formattedTotal

    fun formattedAnime(): String =
        formattedAnime

    fun formattedManga(): String =
        formattedManga

    fun formattedNovel(): String =
        formattedNovel

    fun formattedApp(): String =
        formattedApp

    companion object {
        fun formatDuration(seconds: Long): String {
            // Zero or negative durations show as "0m".
            if (seconds <= 0L) return "0m"

            // Leftover seconds are dropped. For example, 3725 s becomes 62 minutes, which is 1 h 2
            // m and shows as "1h 2m". 3600 s shows "1h" and 59 s shows "0m".
            val totalMinutes = seconds / 60L
            val hours = totalMinutes / 60L
            val minutes = totalMinutes % 60L

            return when {
                hours > 0L && minutes > 0L -> "${hours}h ${minutes}m"
                hours > 0L -> "${hours}h"
                else -> "${minutes}m"
            }
        }
    }
}
