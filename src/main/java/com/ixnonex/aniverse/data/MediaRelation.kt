/*
 * Holds one related-media entry and derives two display strings from its raw fields: a readable
 * relation label and a title with fallbacks.
 */
package com.ixnonex.aniverse.data

import java.util.Locale

data class MediaRelation(
    val id: Int,
    val type: String = "ANIME",
    val relationType: String,
    val title: String,
    val romajiTitle: String? = null,
    val cover: String,
    val format: String? = null,
    val episodes: Int? = null,
    val status: String? = null,
    val score: Int? = null
) {
    /**
     * Underscores become spaces and each word is capitalised, so "SIDE_STORY" reads "Side Story".
     */
    val displayRelationType: String
        get() = relationType.replace('_', ' ').lowercase(Locale.US).split(" ").joinToString(" ") { word ->
            word.replaceFirstChar { character ->
                if (character.isLowerCase()) character.titlecase(Locale.US) else character.toString()
            }
        }

    /**
     * A blank title, or the text "null" in any case, falls through to romajiTitle and then to a
     * fixed placeholder.
     */
    val displayTitle: String
        get() = title.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            ?: romajiTitle?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            ?: "Unknown Anime"
}
