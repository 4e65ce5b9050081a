/*
 * Turns accumulated EXP into a level on a quadratic curve, measures progress toward the next
 * level, and picks unlocked tags and a rank name from a level and a streak. calculateLevel,
 * expForLevel and calculateLevelProgress all rest on the same thresholds, so changing the curve in
 * expForLevel moves levels and progress together. evaluateDailyStreak keeps no state: the caller
 * passes in the stored last-active date and counts, and gets back todayStr, which is the value a
 * later call compares against.
 */
package com.ixnonex.aniverse.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Functional dynamic achievement rankings, nested EXP formulas,
 * and continuous daily streaks calculator system.
 */
object LevelAndStreakSystem {

    // --- EXPERIENCE POINT PROGRESSION CONSTANTS ---
    const val EXP_WATCH_EPISODE = 0L
    const val EXP_WATCHTIME_PER_MIN = 20L
    const val EXP_APP_USAGE_TICK = 3L
    const val EXP_COMMUNITY_CHAT = 5L
    const val EXP_WATCHLIST_ADD = 8L
    const val EXP_DAILY_STREAK = 50L

    /**
     * Nested level calculator: Required EXP for level N = 100 * N * (N - 1)
     */
    fun calculateLevel(exp: Long): Int {
        // Zero or negative EXP lands at level 1 without entering the loop.
        if (exp <= 0L) return 1
        var level = 1
        // Counts up until the next level's threshold exceeds exp, so the result is the highest
        // level whose threshold is at most exp. For 250 EXP, level 2 needs 200 and level 3 needs
        // 600, which gives level 2. The loop runs once per level gained.
        while (true) {
            val expNeededNext = expForLevel(level + 1)
            if (expNeededNext > exp) break
            level++
        }
        return level.coerceAtLeast(1)
    }

    fun expForLevel(level: Int): Long {
        if (level <= 1) return 0L
        // 100L makes the product Long before it is multiplied by level, so large levels do not
        // overflow Int; level 10 needs 9,000.
        return 100L * level * (level - 1)
    }

    fun expForNextLevel(level: Int): Long = expForLevel(level + 1)

    fun calculateLevelProgress(exp: Long): Float {
        val currentLevel = calculateLevel(exp)
        val startExp = expForLevel(currentLevel)
        val endExp = expForNextLevel(currentLevel)
        // The floor of 1 guards the division. With 250 EXP the span is 600 - 200 = 400 and the
        // progress is 50, which yields 0.125.
        val range = (endExp - startExp).coerceAtLeast(1L)
        val currentProgress = (exp - startExp).coerceAtLeast(0L)
        return (currentProgress.toFloat() / range.toFloat()).coerceIn(0f, 1f)
    }

    /**
     * Predefined ranks and achievement tags: ninja ranks, anime titles
     * and daily streak rewards.
     */
    val ALL_TAGS = listOf(
        RankTag("novice", "Novice Otaku", 1, 0, 0xFF94A3B8, "Ninja Rank", "Embarking on the anime path"),
        RankTag("academy", "Academy", 3, 0, 0xFF38BDF8, "Ninja Rank", "Learning the ninja basics"),
        RankTag("genin", "Genin", 5, 0, 0xFF4ADE80, "Ninja Rank", "Officially recognized Genin shinobi"),
        RankTag("demon_slayer", "Demon Slayer", 8, 0, 0xFFF87171, "Anime Title", "Wielder of total concentration breathing"),
        RankTag("sorcerer", "Jujutsu Sorcerer", 12, 0, 0xFFA855F7, "Anime Title", "Master of cursed energy"),
        RankTag("chunin", "Chunin", 15, 0, 0xFF2DD4BF, "Ninja Rank", "Battlefield commander and tactician"),
        RankTag("saiyan", "Super Saiyan", 20, 0, 0xFFFACC15, "Anime Title", "Power level bursting past 9,000"),
        RankTag("jonin", "Jonin", 30, 0, 0xFF3B82F6, "Ninja Rank", "Elite ninja trusted with A-rank missions"),
        RankTag("straw_hat", "Straw Hat", 40, 0, 0xFFEF4444, "Anime Title", "Sailing towards the One Piece"),
        RankTag("anbu", "ANBU", 50, 0, 0xFF6366F1, "Ninja Rank", "Shadow covert ops special squad"),
        RankTag("hashira", "Hashira", 65, 0, 0xFFEC4899, "Anime Title", "Pillar of supreme swordsmanship"),
        RankTag("akatsuki", "Akatsuki", 70, 0, 0xFFDC2626, "Ninja Rank", "Member of the rogue cloud syndicate"),
        RankTag("sannin", "Legendary Sannin", 80, 0, 0xFF8B5CF6, "Ninja Rank", "One of the three legendary shinobi"),
        RankTag("kage", "Kage", 90, 0, 0xFFE11D48, "Ninja Rank", "Supreme village master and protector"),
        RankTag("hokage", "Hokage", 100, 0, 0xFFFF7B00, "Ninja Rank", "The greatest shinobi in the realm"),
        RankTag("zenkai_god", "Zenkai God", 120, 0, 0xFFFFD700, "Anime Title", "Transcended all anime boundaries"),
        RankTag("streak_3", "Spark", 1, 3, 0xFFFB923C, "Streak Legend", "3-day watch streak"),
        RankTag("streak_7", "Blaze", 1, 7, 0xFFF97316, "Streak Legend", "7-day continuous streak"),
        RankTag("streak_30", "Inferno", 1, 30, 0xFFE11D48, "Streak Legend", "30-day unstoppable anime streak")
    )

    /**
     * Get tags unlocked by the user level and streaks
     */
    fun getUnlockedTags(level: Int, streak: Int): List<RankTag> {
        // Level tags have minStreak 0 and streak tags have minLevel 1, so in practice each kind of
        // tag is gated by one input; a negative streak unlocks nothing.
        return ALL_TAGS.filter { tag ->
            level >= tag.minLevel && streak >= tag.minStreak
        }
    }

    /**
     * Returns default manual otaku rank based on current active Level.
     */
    fun getDefaultOtakuRank(level: Int): String = when {
        // The thresholds follow the ninja-rank minLevels in ALL_TAGS, but the anime-title tiers
        // are skipped, so level 65 still returns "ANBU"; the strings are short names, not tag ids.
        level >= 100 -> "Hokage"
        level >= 90  -> "Kage"
        level >= 80  -> "Sannin"
        level >= 50  -> "ANBU"
        level >= 30  -> "Jonin"
        level >= 15  -> "Chunin"
        level >= 5   -> "Genin"
        level >= 3   -> "Academy"
        else         -> "Novice"
    }

    // --- DAILY STREAKS HANDLER ---
    data class StreakResult(
        val newStreak: Int,
        val newLongest: Int,
        val earnedExp: Long,
        val isNewDay: Boolean,
        val todayStr: String
    )

    /**
     * Calculates continuous daily streaks, last day reset logic, and yields rewards.
     */
    fun evaluateDailyStreak(
        lastActiveDateStr: String?,
        currentStreak: Int,
        longestStreak: Int
    ): StreakResult {
        /**
         * Both dates are formatted in the default time zone as yyyy-MM-dd, so the same-day and
         * yesterday checks are plain string equality.
         */
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = Date()
        val todayStr = sdf.format(today)

        if (lastActiveDateStr == todayStr) {
            // Already tracked activity for the day. Return unchanged streaks
            return StreakResult(
                newStreak = currentStreak.coerceAtLeast(1),
                newLongest = longestStreak.coerceAtLeast(currentStreak).coerceAtLeast(1),
                earnedExp = 0L,
                isNewDay = false,
                todayStr = todayStr
            )
        }

        // Check if last active date was exactly yesterday
        val calendar = Calendar.getInstance()
        calendar.time = today
        /**
         * Calendar rolls back across month and year boundaries, so January 1 yields the previous
         * December 31.
         */
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        val yesterdayStr = sdf.format(calendar.time)

        val newStreak = if (lastActiveDateStr == yesterdayStr) {
            currentStreak + 1
        } else {
            // A null date, any older date, or a date after today all restart the chain at 1.
            1 // Reset chain
        }

        val newLongest = maxOf(longestStreak, newStreak)

        // Scale the reward EXP over streaks (Daily = 50 base + 2 per chain step, max 90)
        val chainBonus = newStreak.coerceAtMost(20) * 2
        /**
         * The first day of a chain earns 50 + 2 = 52.
         */
        val earned = EXP_DAILY_STREAK + chainBonus.toLong()

        return StreakResult(
            newStreak = newStreak,
            newLongest = newLongest,
            earnedExp = earned,
            isNewDay = true,
            todayStr = todayStr
        )
    }
}
