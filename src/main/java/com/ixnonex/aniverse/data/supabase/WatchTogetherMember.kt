package com.ixnonex.aniverse.data.supabase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Watch Together ────────────────────────────────────────────────────────────

@Serializable
data class WatchTogetherMember(
    @SerialName("user_id")      val userId: String = "",
    val username: String = "Otaku",
    @SerialName("display_name") val displayName: String = "Otaku",
    @SerialName("avatar_url")   val avatarUrl: String = "",
    @SerialName("is_host")      val isHost: Boolean = false,
    @SerialName("joined_at")    val joinedAt: Long = System.currentTimeMillis()
)
