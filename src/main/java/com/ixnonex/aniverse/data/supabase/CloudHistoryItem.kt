/*
 * Holds one user's watch progress for one anime, mapped by kotlinx.serialization between camelCase
 * properties and snake_case keys.
 */
package com.ixnonex.aniverse.data.supabase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when keys are absent; the progress
 * fields also accept null.
 */
@Serializable
data class CloudHistoryItem(
    val id: Long = 0,
    @SerialName("user_id") val userId: String = "",
    @SerialName("anime_id") val animeId: Int = 0,
    val title: String = "",
    val cover: String = "",
    val banner: String? = null,
    @SerialName("last_episode") val lastEpisode: Int = 1,
    @SerialName("total_episodes") val totalEpisodes: Int? = null,
    @SerialName("position_ms") val positionMs: Long? = 0,
    @SerialName("duration_ms") val durationMs: Long? = 0,
    @SerialName("watched_at") val watchedAt: String? = null
)
