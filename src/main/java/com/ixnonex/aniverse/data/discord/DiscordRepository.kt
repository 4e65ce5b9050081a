/*
 * Looks up a Discord server through the public invite endpoint and turns the JSON reply into a
 * DiscordGuildInfo. The single suspend call runs the blocking OkHttp request on the IO dispatcher
 * and returns any thrown exception as a failed Result.
 */
package com.ixnonex.aniverse.data.discord

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object DiscordRepository {

    /**
     * One shared client with 10-second connect and read timeouts serves every call, so a stalled
     * request ends in an exception that the catch turns into a failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Fetches Discord server info using the public invite API.
     * Does NOT require a bot token.
     * If the response has no guild data, falls back to a default guild ID and name.
     */
    suspend fun getGuildInfo(
        inviteCode: String = "exampleInvite"
    ): Result<DiscordGuildInfo> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://discord.com/api/v10/invites/${inviteCode}?with_counts=true")
                .build()

            // use closes the response on every path, including the non-2xx and empty-body throws.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
                val body = response.body?.string() ?: throw Exception("Empty body")
                val json = JSONObject(body)

                val guild = json.optJSONObject("guild")
                // optString gives an empty string for a missing key, so these fallbacks apply only
                // when the whole guild object is absent.
                val guildId = guild?.optString("id") ?: "000000000000000000"
                val guildName = guild?.optString("name") ?: "Sample Guild"
                val iconHash = guild?.optString("icon")
                // org.json can return the text "null" for a JSON null icon, so that value is
                // treated like a blank hash and yields no URL.
                val iconUrl = if (!iconHash.isNullOrBlank() && iconHash != "null")
                    "https://cdn.discordapp.com/icons/$guildId/${iconHash}.png?size=256"
                else null

                // with_counts=true asks for these counts; when a field is absent, the fixed
                // defaults are used.
                val members = json.optInt("approximate_member_count", 220)
                val online = json.optInt("approximate_presence_count", 40)

                val channelJson = json.optJSONObject("channel")
                val channelName = channelJson?.optString("name")
                val channelId = channelJson?.optString("id")

                Result.success(
                    DiscordGuildInfo(
                        guildId = guildId,
                        guildName = guildName,
                        iconUrl = iconUrl,
                        memberCount = members,
                        onlineCount = online,
                        channelName = channelName,
                        channelId = channelId,
                    )
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
