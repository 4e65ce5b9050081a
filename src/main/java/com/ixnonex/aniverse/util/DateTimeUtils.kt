package com.ixnonex.aniverse.util

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Day keys and day headers for chat timestamps (ISO-8601 with offset, as the server writes them). */
object DateTimeUtils {
    private fun localDate(timestamp: String?): LocalDate? =
        timestamp?.let { runCatching { OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate() }.getOrNull() }

    /** The local calendar day, e.g. "2024-05-01"; empty when the time is missing or unreadable. */
    fun getDayKey(timestamp: String?): String = localDate(timestamp)?.toString() ?: ""

    /** "Today", "Yesterday" or a date such as "May 1, 2024". */
    fun formatMessageDateHeader(timestamp: String?): String {
        val date = localDate(timestamp) ?: return ""
        val today = LocalDate.now()
        return when (date) {
            today -> "Today"
            today.minusDays(1) -> "Yesterday"
            else -> date.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.getDefault()))
        }
    }
}
