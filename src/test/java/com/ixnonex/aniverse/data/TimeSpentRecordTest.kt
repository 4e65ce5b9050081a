/*
 * Checks TimeSpentRecord's bookkeeping: addElapsed credits a mode's seconds to the daily, weekly
 * and all-time totals, and a stale day or week key clears only its own total.
 */
package com.ixnonex.aniverse.data

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeSpentRecordTest {
    @Test
    fun addElapsedCountsTheModeInEveryPeriodAndIgnoresNonPositiveTime() {
        // The negative 10 s are ignored, so manga stays at 0.
        val r = TimeSpentRecord()
            .addElapsed(CurrentActivityMode.WATCHING_ANIME, 90)
            .addElapsed(CurrentActivityMode.READING_NOVEL, 30)
            .addElapsed(CurrentActivityMode.READING_MANGA, -10)
        for (stats in listOf(r.daily, r.weekly, r.allTime)) {
            assertEquals(90L, stats.animeSeconds)
            assertEquals(30L, stats.novelSeconds)
            assertEquals(0L, stats.mangaSeconds)
            // 90 + 30 = 120 s, which is 2 minutes.
            assertEquals(2L, stats.totalMinutes)
        }
    }

    @Test
    fun aNewDayClearsTheDayAndANewWeekClearsTheWeek() {
        val stats = ActivityTimeStats(appSeconds = 60)
        // The stale 2000-01-01 date clears the daily total and takes today's date, while the
        // weekly total keeps its 60 s.
        val sameWeek = TimeSpentRecord(todayDate = "2000-01-01", daily = stats, weekly = stats, allTime = stats).checkAndReset()
        assertEquals(TimeSpentRecord.getTodayDateString(), sameWeek.todayDate)
        assertEquals(0L, sameWeek.daily.totalSeconds)
        assertEquals(60L, sameWeek.weekly.totalSeconds)

        // addElapsed resets the stale week before adding, so the week holds only the new 60 s
        // while the day and all time reach 120.
        val oldWeek = TimeSpentRecord(currentWeek = "2000-W1", daily = stats, weekly = stats, allTime = stats)
            .addElapsed(CurrentActivityMode.EXPLORING_APP, 60)
        assertEquals(TimeSpentRecord.getCurrentWeekString(), oldWeek.currentWeek)
        assertEquals(120L, oldWeek.daily.totalSeconds)
        assertEquals(60L, oldWeek.weekly.totalSeconds)
        assertEquals(120L, oldWeek.allTime.totalSeconds)
    }
}
