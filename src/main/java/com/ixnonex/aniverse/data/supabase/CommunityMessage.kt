/*
 * Holds one chat message with its sender's profile and reply details, converted to and from JSON
 * through kotlinx.serialization.
 */
package com.ixnonex.aniverse.data.supabase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommunityMessage(
    val id: String = "",
    @SerialName("user_id") val userId: String = "",
    val channel: String = "general",
    val message: String = "",
    @SerialName("display_name") val displayName: String? = null,
    val username: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val role: String? = "USER",
    val roles: List<String>? = emptyList(),
    @SerialName("custom_tag") val customTag: String? = null,
    @SerialName("avatar_decoration") val avatarDecoration: String? = null,
    @SerialName("avatar_frame") val avatarFrame: String? = null,
    @SerialName("text_effect") val textEffect: String? = null,
    @SerialName("streak_count") val streakCount: Int? = null,
    val reactions: Map<String, Int>? = emptyMap(),
    @SerialName("reply_to_id") val replyToId: String? = null,
    @SerialName("reply_to_username") val replyToUsername: String? = null,
    @SerialName("reply_to_text") val replyToText: String? = null,
    @SerialName("reply_to_user_id") val replyToUserId: String? = null,
    @SerialName("is_mention") val isMention: Boolean? = false,
    @SerialName("created_at") val createdAt: String? = null
)
