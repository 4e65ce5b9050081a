/*
 * Converts seconds spent in an activity mode into EXP at a fixed per-minute rate for each mode.
 */
package com.ixnonex.aniverse.data

/**
 * EXP calculation for time spent
 */
object TimeSpentExpSystem {
    fun calculateExpForDuration(
        mode: CurrentActivityMode,
        seconds: Long
    ): Long {
        val minutes = seconds / 60.0
        
        val exp = when (mode) {
            CurrentActivityMode.WATCHING_ANIME -> minutes * 20.0
            CurrentActivityMode.READING_MANGA -> minutes * 15.0
            CurrentActivityMode.READING_NOVEL -> minutes * 15.0
            CurrentActivityMode.EXPLORING_APP -> minutes * 3.0
        }
        
        // Drops fractional EXP and clamps negatives to 0; e.g. 50 seconds of manga gives 12.5,
        // stored as 12.
        return exp.toLong().coerceAtLeast(0L)
    }
}
