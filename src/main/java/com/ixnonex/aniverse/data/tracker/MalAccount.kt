/*
 * Holds a linked MAL user's access token, optional refresh token, expiry and last sync time.
 */
package com.ixnonex.aniverse.data.tracker

data class MalAccount(
    val username: String,
    val avatarUrl: String? = null,
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresAt: Long = 0L,
    val lastSyncedAt: Long = 0L
)
