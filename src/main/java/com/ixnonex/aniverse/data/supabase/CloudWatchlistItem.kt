/*
 * Maps one watchlist entry to and from serialized form with kotlinx.serialization, where
 * SerialName ties snake_case keys such as user_id and progress_episode to the camelCase
 * properties.
 */
package com.ixnonex.aniverse.data.supabase

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a field missing on decode falls back to it: id 0, empty
 * strings, status plan_to_watch and progress 0. The nullable lists start empty but still accept an
 * explicit null.
 */
@Serializable
data class CloudWatchlistItem(
    val id: Long = 0,
    @kotlinx.serialization.SerialName("user_id")
    val userId: String = "",
    @kotlinx.serialization.SerialName("anime_id")
    val animeId: Int = 0,
    val title: String = "",
    val cover: String = "",
    val banner: String? = null,
    val score: Int? = null,
    val genres: List<String>? = emptyList(),
    val episodes: Int? = null,
    val status: String? = "plan_to_watch",
    @kotlinx.serialization.SerialName("progress_episode")
    val progressEpisode: Int? = 0,
    @kotlinx.serialization.SerialName("release_year")
    val releaseYear: String? = null,
    @kotlinx.serialization.SerialName("custom_tags")
    val customTags: List<String>? = emptyList(),
    @kotlinx.serialization.SerialName("added_at")
    val addedAt: String? = null,
    @kotlinx.serialization.SerialName("updated_at")
    val updatedAt: String? = null
)
