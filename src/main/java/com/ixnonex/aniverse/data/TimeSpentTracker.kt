/*
 * Top-level accessors for a record's daily, weekly and all-time stats, returned as stored without
 * calling checkAndReset, plus a duration formatter that delegates to ActivityTimeStats.
 */
package com.ixnonex.aniverse.data

fun TimeSpentRecord.getDailyStats(): ActivityTimeStats {
    return this.daily
}

fun TimeSpentRecord.getWeeklyStats(): ActivityTimeStats {
    return this.weekly
}

fun TimeSpentRecord.getAllTimeStats(): ActivityTimeStats {
    return this.allTime
}

fun formatTimeDuration(seconds: Long): String {
    return ActivityTimeStats.formatDuration(seconds)
}
