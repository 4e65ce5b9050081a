package com.ixnonex.aniverse.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Stores the time spent calculation and resetting logic
 */
data class TimeSpentRecord(
    val todayDate: String = getTodayDateString(),
    val daily: ActivityTimeStats = ActivityTimeStats(),
    val currentWeek: String = getCurrentWeekString(),
    val weekly: ActivityTimeStats = ActivityTimeStats(),
    val allTime: ActivityTimeStats = ActivityTimeStats()
) {
    companion object {
        /**
         * Uses the device's default time zone, so the daily boundary is local midnight.
         */
        fun getTodayDateString(): String {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            return sdf.format(Date())
        }

        fun getCurrentWeekString(): String {
            // Week numbering follows US rules (weeks start Sunday), and the year is the year the
            // week belongs to, so late December days in week 1 use the next year.
            val calendar = Calendar.getInstance(Locale.US)
            val week = calendar.get(Calendar.WEEK_OF_YEAR)
            val year = calendar.get(Calendar.YEAR) +
                if (week == 1 && calendar.get(Calendar.MONTH) == Calendar.DECEMBER) 1 else 0
            return "$year-W$week"
        }
    }

    /**
     * Validates if we need to reset Daily or Weekly stats
     */
    fun checkAndReset(): TimeSpentRecord {
        // Daily and weekly checks are independent: a new day within the same week clears only
        // daily stats.
        val todayStr = getTodayDateString()
        val currentWeekStr = getCurrentWeekString()

        var result = this
        
        // Check Daily Reset
        if (result.todayDate != todayStr) {
            result = result.copy(
                todayDate = todayStr,
                daily = ActivityTimeStats()
            )
        }

        // Check Weekly Reset
        if (result.currentWeek != currentWeekStr) {
            result = result.copy(
                currentWeek = currentWeekStr,
                weekly = ActivityTimeStats()
            )
        }

        return result
    }

    /**
     * Adds elapsed seconds for a specific activity
     */
    fun addElapsed(mode: CurrentActivityMode, seconds: Long): TimeSpentRecord {
        // Reset runs first so that time elapsed after a boundary is counted in the new period, not
        // added to stale totals.
        val originalRecord = checkAndReset()
        
        return originalRecord.copy(
            daily = originalRecord.daily.add(mode, seconds),
            weekly = originalRecord.weekly.add(mode, seconds),
            allTime = originalRecord.allTime.add(mode, seconds)
        )
    }
}
