package com.ixnonex.aniverse.data.discord

/**
 * The Discord application's settings for Rich Presence. Empty by default: StorageManager puts the
 * client id and secret the user saves here; with no bot token, presence needs a linked user token.
 */
object DiscordConfig {
    var CLIENT_ID = ""
    var CLIENT_SECRET = ""
    var BOT_TOKEN = ""
}
