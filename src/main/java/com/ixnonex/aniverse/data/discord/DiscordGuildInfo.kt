package com.ixnonex.aniverse.data.discord

/** The community server's card, from its public invite. */
data class DiscordGuildInfo(
    val guildId: String,
    val guildName: String,
    val iconUrl: String?,
    val memberCount: Int,
    val onlineCount: Int,
    val channelName: String?,
    val channelId: String?
)
