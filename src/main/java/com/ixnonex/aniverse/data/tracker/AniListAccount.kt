/*
 * Holds a linked AniList user's identity, access token and last sync time.
 */
package com.ixnonex.aniverse.data.tracker

data class AniListAccount(
    val userId: Int,
    val username: String,
    val avatarUrl: String? = null,
    val accessToken: String,
    val lastSyncedAt: Long = 0L
)
