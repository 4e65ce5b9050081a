/*
 * Holds one anime record and derives its display strings on every read, substituting fixed
 * placeholders when a source value is null, blank or unusable.
 */
package com.ixnonex.aniverse.data

import java.util.Locale

data class Anime(
    val id: Int,
    val idMal: Int? = null,
    val title: String,
    val romajiTitle: String? = null,
    val cover: String,
    val banner: String? = null,
    val episodes: Int? = null,
    val status: String = "UNKNOWN",
    val score: Int? = null,
    val description: String = "",
    val nextEpisode: Int? = null,
    val nextAt: Long? = null,
    val genres: List<String> = emptyList(),
    val seasonYear: Int? = null,
    val format: String? = null,
    val duration: Int? = null,
    val studios: List<String> = emptyList(),
    val trailerId: String? = null,
    val relations: List<MediaRelation> = emptyList()
) {

    // Falls back to the romaji title when the title is blank or the literal "null"
    val displayTitle: String get() {
        if (title.isNotBlank() && !title.equals("null", ignoreCase = true)) {
            return title
        }
        if (!romajiTitle.isNullOrBlank() && !romajiTitle.equals("null", ignoreCase = true)) {
            return romajiTitle
        }
        return "Unknown Anime"
    }

    val displayScore: String get() {
        // Divides the score by ten to one decimal, so 87 becomes "★ 8.7"; Locale.US keeps the
        // decimal separator a dot.
        return score?.let { "★ ${String.format(Locale.US, "%.1f", it / 10.0f)}" } ?: "★ N/A"
    }

    val displayPercentage: String get() {
        // Shows the raw score as a percentage, so 87 becomes "87%".
        return score?.let { "$it%" } ?: "N/A"
    }

    val cleanDescription: String get() {

        var text = description

        // Fix HTML line breaks
        text = text.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")

        // Remove HTML tags
        text = text.replace(Regex("<[^>]+>"), "")

        // Trimming after tag removal lets a description made only of tags or whitespace reach the
        // placeholder.
        text = text.trim()

        return if (text.isBlank()) "No description available." else text
    }

    val formattedStatus: String get() {
        // For example, "NOT_YET_RELEASED" becomes "Not yet released".
        return status
            .replace('_', ' ')
            .lowercase()
            .replaceFirstChar { it.titlecase(Locale.US) }
    }

    val displayFormat: String get() {
        // Unlisted formats keep their original case with underscores turned to spaces, and a null
        // format gives "Anime".
        return when (format?.uppercase(Locale.US)) {
            "TV" -> "TV Series"
            "MOVIE" -> "Movie"
            "OVA" -> "OVA"
            "ONA" -> "ONA"
            "SPECIAL" -> "Special"
            "TV_SHORT" -> "Short"
            else -> format?.replace('_', ' ') ?: "Anime"
        }
    }

    val displayYear: String get() {
        // A null year gives an empty string rather than a placeholder.
        return seasonYear?.toString() ?: ""
    }

    val heroBannerUrl: String get() {
        // Only a null banner falls back to the cover.
        return banner ?: cover
    }
}
