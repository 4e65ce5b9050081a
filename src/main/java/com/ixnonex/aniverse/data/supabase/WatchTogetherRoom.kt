/*
 * Holds one shared-viewing room as a serializable value: its host, the chosen anime and episode,
 * the host's playback state, its members, privacy with a join code, and whether it is still live.
 * Each property has a default, so decoding still succeeds when a field is absent, and snake_case
 * serial names map the properties to external keys.
 */
package com.ixnonex.aniverse.data.supabase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any of the three millisecond timestamps that is left out takes the current clock time when the
 * object is built or decoded; idMal is the only nullable field.
 */
@Serializable
data class WatchTogetherRoom(
    val id: String = "",
    val name: String = "Anime Watch Party",
    @SerialName("host_id") val hostId: String = "",
    @SerialName("host_name") val hostName: String = "Otaku",
    @SerialName("host_avatar") val hostAvatar: String = "",
    @SerialName("anime_id") val animeId: Int = 0,
    @SerialName("anime_title") val animeTitle: String = "",
    @SerialName("anime_cover") val animeCover: String = "",
    @SerialName("id_mal") val idMal: Int? = null,
    val episode: Int = 1,
    @SerialName("provider_id") val providerId: String = "reanime-sub",
    /** Host playback state. */
    @SerialName("is_playing") val isPlaying: Boolean = true,
    @SerialName("position_ms") val positionMs: Long = 0L,
    @SerialName("updated_at") val updatedAt: Long = System.currentTimeMillis(),
    @SerialName("created_at") val createdAt: Long = System.currentTimeMillis(),
    val members: List<WatchTogetherMember> = emptyList(),
    /** Private room flag and join code. */
    @SerialName("is_private") val isPrivate: Boolean = false,
    @SerialName("room_code") val roomCode: String = "",
    /** Last time the host was active. */
    @SerialName("host_last_active") val hostLastActive: Long = System.currentTimeMillis(),
    /** False means the room has ended. */
    @SerialName("is_active") val isActive: Boolean = true,
)
