/*
 * Decodes a user record from snake_case JSON; every field has a default, so absent keys still
 * decode.
 */
package com.ixnonex.aniverse.data.supabase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminUserSearchResult(
    val id: String = "",
    @SerialName("display_name") val displayName: String? = null,
    val username: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val role: String? = "USER",
    val roles: List<String>? = emptyList(),
    val email: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
