/*
 * Ranks subtitle tracks by source name for sorting.
 */
package com.ixnonex.aniverse.player

import com.ixnonex.aniverse.data.subtitles.SubtitleTrack

// Descending order: stream and direct sources come before the rest.
private class SubtitleSourceComparator : Comparator<SubtitleTrack> {
    override fun compare(o1: SubtitleTrack, o2: SubtitleTrack): Int {
        // Checks ignore case: a source gets priority 2 when it starts with "Stream" or contains
        // "Direct".
        val firstPriority = if (o1.source.startsWith("Stream", true) || o1.source.contains("Direct", true)) 2 else 1
        val secondPriority = if (o2.source.startsWith("Stream", true) || o2.source.contains("Direct", true)) 2 else 1
        // The arguments are swapped so that higher priority sorts first, and equal priorities
        // compare as 0.
        return compareValues(secondPriority, firstPriority)
    }
}
