/*
 * Checks that SubtitleParser turns SRT and WebVTT text into SubtitleCue lists with millisecond
 * times, in start order and with markup removed. It also checks that findCueAt picks the cue that
 * covers a time, counting the start but not the end.
 */
package com.ixnonex.aniverse.data.subtitles

import com.ixnonex.aniverse.data.SubtitleCue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SubtitleParserTest {
    @Test
    fun parsesSrtWithIndexesMarkupAndCrLf() {
        // The byte order mark, CRLF endings and out-of-order indexes must all be accepted, and the
        // result comes back in start order (1000 before 5500), not in file order.
        val srt = "\uFEFF2\r\n00:00:05,500 --> 00:00:07,000\r\nSecond\r\n\r\n" +
            "1\r\n00:00:01,000 --> 00:00:04,250\r\n<i>Hello</i>\r\nworld\r\n"
        assertEquals(
            listOf(SubtitleCue(1000, 4250, "Hello\nworld"), SubtitleCue(5500, 7000, "Second")),
            SubtitleParser.parse(srt)
        )
    }

    @Test
    fun parsesVttSkippingHeaderNotesAndCueSettings() {
        // 01:02.5 has no hour field and a one-digit fraction, yet it is read as 62,500 ms;
        // 1:00:00.000 gives 3,600,000 ms. The NOTE block and the "intro" identifier line produce
        // no cues.
        val vtt = "WEBVTT\n\nNOTE made by hand\n\nintro\n01:02.5 --> 01:04.000 align:start position:10%\n" +
            "{\\an8}<c.yellow>Top</c>\n\n1:00:00.000 --> 1:00:01.000\nLate\n"
        assertEquals(
            listOf(SubtitleCue(62_500, 64_000, "Top"), SubtitleCue(3_600_000, 3_601_000, "Late")),
            SubtitleParser.parse(vtt)
        )
    }

    @Test
    fun findCueAtIsStartInclusiveEndExclusive() {
        val cues = listOf(SubtitleCue(1000, 2000, "a"), SubtitleCue(3000, 4000, "b"))
        assertEquals("a", findCueAt(cues, 1000)?.text)
        assertNull(findCueAt(cues, 2000))
        assertEquals("b", findCueAt(cues, 3999)?.text)
    }
}
