/*
 * Holds a Discord user's identity and tokens; only the access token is required, and isRpcEnabled
 * defaults to true.
 */
package com.ixnonex.aniverse.data.discord

data class DiscordAccount(
    val userId: String,
    val username: String,
    val globalName: String?,
    val avatarUrl: String?,
    val accessToken: String,
    val refreshToken: String? = null,
    val userToken: String? = null,
    val isRpcEnabled: Boolean = true
)
