package com.ixnonex.aniverse.data.subtitles

import com.ixnonex.aniverse.data.SubtitleCue

/**
 * SRT and WebVTT text to cues sorted by start time. Blocks without a timing line (WEBVTT header,
 * NOTE, STYLE, REGION) are skipped; markup such as <i>, <c.x> and {\an8} is removed.
 */
object SubtitleParser {

    private val timing = Regex("""((?:\d+:)?\d{1,2}:\d{2}[.,]\d{1,3})\s*-->\s*((?:\d+:)?\d{1,2}:\d{2}[.,]\d{1,3})""")
    private val markup = Regex("""<[^>]*>|\{\\[^}]*\}""")

    fun parse(content: String): List<SubtitleCue> {
        val blocks = content.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n').split(Regex("\n\\s*\n"))
        return blocks.mapNotNull { block ->
            val lines = block.lines()
            val timingIdx = lines.indexOfFirst { timing.containsMatchIn(it) }
            if (timingIdx < 0) return@mapNotNull null
            val match = timing.find(lines[timingIdx])!!
            val text = lines.drop(timingIdx + 1)
                .map { it.replace(markup, "").trim() }
                .filter { it.isNotEmpty() }
                .joinToString("\n")
            if (text.isEmpty()) null
            else SubtitleCue(toMs(match.groupValues[1]), toMs(match.groupValues[2]), text)
        }.sortedBy { it.startMs }
    }

    /** "01:02:03,450", "02:03.450" → milliseconds. */
    private fun toMs(stamp: String): Long {
        val (clock, fraction) = stamp.split(',', '.')
        val ms = fraction.padEnd(3, '0').toLong()
        return clock.split(':').fold(0L) { acc, part -> acc * 60 + part.toLong() } * 1000 + ms
    }
}

/** The cue showing at [positionMs] (start inclusive, end exclusive), or null between cues. */
fun findCueAt(cues: List<SubtitleCue>, positionMs: Long): SubtitleCue? =
    cues.firstOrNull { positionMs >= it.startMs && positionMs < it.endMs }
