/*
 * Checks LevelAndStreakSystem's level curve, ranks, tag unlocks and daily streak rules, with dates
 * built relative to today so the streak cases hold on any day they run.
 */
package com.ixnonex.aniverse.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LevelAndStreakSystemTest {
    private fun day(offset: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time)

    @Test
    fun levelsFollowHundredTimesNTimesNMinusOne() {
        // Level n begins at 100·n·(n−1) exp: 200 reaches level 2, 600 level 3, 9000 level 10, and
        // 199 is still level 1.
        assertEquals(listOf(1, 1, 2, 3, 10), listOf(0L, 199L, 200L, 600L, 9000L).map { LevelAndStreakSystem.calculateLevel(it) })
        // 400 is halfway from 200 (level 2) to 600 (level 3), so progress is 0.5.
        assertEquals(0.5f, LevelAndStreakSystem.calculateLevelProgress(400L), 0f)
        assertEquals("Sannin", LevelAndStreakSystem.getDefaultOtakuRank(85))
        val ids = LevelAndStreakSystem.getUnlockedTags(level = 5, streak = 7).map { it.id }
        assertTrue(ids.containsAll(listOf("genin", "streak_3", "streak_7")))
        assertFalse(ids.contains("demon_slayer") || ids.contains("streak_30"))
    }

    @Test
    fun dailyStreakGrowsResetsAndCapsItsBonus() {
        // Last active yesterday: the streak grows from 4 to 5 and earns 60 exp.
        val next = LevelAndStreakSystem.evaluateDailyStreak(day(-1), currentStreak = 4, longestStreak = 4)
        assertEquals(5, next.newStreak)
        assertEquals(5, next.newLongest)
        assertEquals(60L, next.earnedExp)
        assertTrue(next.isNewDay)

        // Same day: no exp, yet the longest streak is raised to the current 5 even though it was
        // passed as 3.
        val again = LevelAndStreakSystem.evaluateDailyStreak(day(0), currentStreak = 5, longestStreak = 3)
        assertFalse(again.isNewDay)
        assertEquals(0L, again.earnedExp)
        assertEquals(5, again.newLongest)

        // A two-day gap restarts the streak at 1 and keeps the longest at 9.
        val broken = LevelAndStreakSystem.evaluateDailyStreak(day(-2), currentStreak = 9, longestStreak = 9)
        assertEquals(1, broken.newStreak)
        assertEquals(9, broken.newLongest)

        // A 30-day streak still earns only 90, the capped bonus.
        assertEquals(90L, LevelAndStreakSystem.evaluateDailyStreak(day(-1), 30, 30).earnedExp)
    }
}
