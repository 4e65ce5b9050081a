/*
 * Holds one streaming server record for kotlinx.serialization, mapping snake_case JSON keys to
 * Kotlin properties.
 */
package com.ixnonex.aniverse.data.supabase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing keys still decodes, with isActive true
 * and serverBadge "HD".
 */
@Serializable
data class CloudStreamingServer(
    val id: String = "",
    val name: String = "",
    val pattern: String = "",
    @SerialName("server_badge") val serverBadge: String = "HD",
    @SerialName("is_direct_stream") val isDirectStream: Boolean = false,
    @SerialName("is_embed_only") val isEmbedOnly: Boolean = false,
    @SerialName("is_multi_audio") val isMultiAudio: Boolean = false,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("sort_order") val sortOrder: Int = 0,
)
