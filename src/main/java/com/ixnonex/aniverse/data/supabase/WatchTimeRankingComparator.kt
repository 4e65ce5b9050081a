/*
 * Orders profiles by time spent, largest first. The value compared is the all-time total, or the
 * daily or weekly value when that column is chosen.
 */
package com.ixnonex.aniverse.data.supabase

internal class WatchTimeRankingComparator(
    private val column: String,
) : Comparator<CloudProfile> {
    override fun compare(a: CloudProfile, b: CloudProfile): Int {
        fun value(p: CloudProfile): Long {
            val total = (p.timeSpentAnime ?: 0L) +
                (p.timeSpentManga ?: 0L) +
                (p.timeSpentNovel ?: 0L)
            // Period values are capped at the all-time total.
            return when (column) {
                "daily_time_spent" -> minOf(p.dailyTimeSpent ?: 0L, total)
                "weekly_time_spent" -> minOf(p.weeklyTimeSpent ?: 0L, total)
                else -> total
            }
        }
        // The arguments are swapped to sort in descending order. For example, with values 5 and 9,
        // the profile with 9 comes first.
        return compareValues(value(b), value(a))
    }
}
