/*
 * Talks to AniList's GraphQL endpoint through one shared OkHttp client. Every public call goes
 * through post, which sends the query and its variables as a single JSON body and adds a bearer
 * token when one is given. It returns only the data object and turns HTTP and GraphQL failures
 * into thrown exceptions. Account lookups map the returned user through parseUser, and list reads
 * map MediaListCollection entries into WatchlistItem values through parseAnimeList. List edits
 * convert statuses in both directions with TrackerStatusMapper, and a delete takes two round
 * trips: one to find the entry id and one to remove it.
 */
package com.ixnonex.aniverse.data.tracker

import com.ixnonex.aniverse.data.WatchlistItem
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** AniList's GraphQL API for the tracker: the account, the user's anime list and list edits. */
object AniListTrackerClient {
    private const val API_URL = "https://graphql.anilist.co"

    /**
     * Built once and shared by every request, so connections are pooled across calls; connect and
     * read each time out after 15 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Throws for an HTTP failure or a GraphQL error; otherwise returns the response's data object. */
    private suspend fun post(query: String, variables: JSONObject, accessToken: String?): JSONObject =
        withContext(Dispatchers.IO) {
            // The query text and its variables travel together in one JSON POST body, as GraphQL
            // over HTTP expects.
            val body = JSONObject().put("query", query).put("variables", variables).toString()
                .toRequestBody("application/json".toMediaType())
            val request = Request.Builder().url(API_URL).post(body)
                .header("Accept", "application/json")
                .apply { if (!accessToken.isNullOrBlank()) header("Authorization", "Bearer $accessToken") }
                .build()
            // execute blocks the thread, hence the IO dispatcher above; use closes the response
            // even when the error check below throws.
            client.newCall(request).execute().use { response ->
                val json = JSONObject(response.body?.string() ?: "")
                // Only the first GraphQL error's message is kept; a response can carry errors even
                // with an HTTP success code, so both conditions are checked.
                val error = json.optJSONArray("errors")?.optJSONObject(0)?.optString("message")
                if (!response.isSuccessful || error != null) {
                    // The GraphQL message takes precedence over the status code, so a failed
                    // status that also has an errors entry throws that entry's message.
                    throw Exception(error ?: "AniList request failed: HTTP ${response.code}")
                }
                json.getJSONObject("data")
            }
        }

    private fun parseUser(user: JSONObject, accessToken: String) = AniListAccount(
        userId = user.getInt("id"),
        username = user.getString("name"),
        avatarUrl = user.optJSONObject("avatar")?.optString("large")?.takeIf { it.isNotBlank() },
        accessToken = accessToken
    )

    suspend fun fetchViewer(accessToken: String): AniListAccount {
        val data = post("query { Viewer { id name avatar { large } } }", JSONObject(), accessToken)
        return parseUser(data.getJSONObject("Viewer"), accessToken)
    }

    /** A public profile: the account has no token, so only pulls by user id work with it. */
    suspend fun fetchUserByUsername(username: String): AniListAccount {
        val data = post(
            "query (\$name: String) { User(name: \$name) { id name avatar { large } } }",
            JSONObject().put("name", username.trim()), null
        )
        return parseUser(data.getJSONObject("User"), "")
    }

    /** The user's anime list; with no user id the token's own account (Viewer) is read. */
    suspend fun fetchUserAnimeList(userId: Int, accessToken: String?): List<WatchlistItem> {
        // A userId of 0 or below means the token's owner, which costs one extra Viewer request
        // before the list query.
        val id = if (userId > 0) userId else fetchViewer(accessToken ?: "").userId
        val data = post(
            "query (\$userId: Int) { MediaListCollection(userId: \$userId, type: ANIME) { lists { entries { " +
                "status progress score(format: POINT_100) updatedAt " +
                "media { id episodes genres seasonYear title { english romaji } coverImage { large } bannerImage } } } } }",
            JSONObject().put("userId", id), accessToken
        )
        return parseAnimeList(data)
    }

    internal fun parseAnimeList(data: JSONObject): List<WatchlistItem> {
        // A missing collection yields an empty list instead of an exception; lists, entries or
        // entries without media that are not objects are skipped one by one below, but a media
        // object without an id still throws at getInt.
        val lists = data.optJSONObject("MediaListCollection")?.optJSONArray("lists") ?: return emptyList()
        val result = ArrayList<WatchlistItem>()
        for (l in 0 until lists.length()) {
            val entries = lists.optJSONObject(l)?.optJSONArray("entries") ?: continue
            for (e in 0 until entries.length()) {
                val entry = entries.optJSONObject(e) ?: continue
                val media = entry.optJSONObject("media") ?: continue
                val title = media.optJSONObject("title")
                val genres = media.optJSONArray("genres")
                // score was requested as POINT_100, so it is already on the watchlist's 100-point
                // scale; 0 means unscored and becomes null below.
                val score = entry.optInt("score", 0)
                // updatedAt is in seconds; 0 (never) falls back to now like a new WatchlistItem.
                val updated = entry.optLong("updatedAt", 0L).takeIf { it > 0 }?.times(1000L) ?: System.currentTimeMillis()
                // Android's org.json returns the text "null" from optString for a JSON null, hence
                // that check beside the blank check; a missing English title falls back to romaji,
                // then to an empty string, and the genres list has size 0 when the array is
                // absent, so its non-null assertion is never reached.
                result.add(WatchlistItem(
                    animeId = media.getInt("id"),
                    title = title?.optString("english")?.takeIf { it.isNotBlank() && it != "null" }
                        ?: title?.optString("romaji").orEmpty(),
                    cover = media.optJSONObject("coverImage")?.optString("large").orEmpty(),
                    banner = media.optString("bannerImage").takeIf { it.isNotBlank() && it != "null" },
                    score = if (score > 0) score else null,
                    genres = List(genres?.length() ?: 0) { genres!!.getString(it) },
                    episodes = if (media.isNull("episodes")) null else media.getInt("episodes"),
                    status = TrackerStatusMapper.aniListToZenkai(entry.optString("status")),
                    progressEpisode = entry.optInt("progress", 0),
                    releaseYear = if (media.isNull("seasonYear")) null else media.getInt("seasonYear").toString(),
                    updatedAt = updated
                ))
            }
        }
        return result
    }

    /** score is on the 100-point scale the watchlist keeps. */
    suspend fun saveMediaEntry(mediaId: Int, status: String, progress: Int, score: Double?, accessToken: String) {
        // The watchlist's status name is mapped to AniList's MediaListStatus before sending.
        val variables = JSONObject()
            .put("mediaId", mediaId)
            .put("status", TrackerStatusMapper.zenkaiToAniList(status))
            .put("progress", progress)
        // With no score the scoreRaw variable is left out of the request entirely; otherwise the
        // fraction is dropped, so 85.7 is sent as 85.
        if (score != null) variables.put("scoreRaw", score.toInt())
        post(
            "mutation (\$mediaId: Int, \$status: MediaListStatus, \$progress: Int, \$scoreRaw: Int) { " +
                "SaveMediaListEntry(mediaId: \$mediaId, status: \$status, progress: \$progress, scoreRaw: \$scoreRaw) { id } }",
            variables, accessToken
        )
    }

    /** Deletes the token owner's entry for mediaId; nothing happens when there is none. */
    suspend fun deleteMediaEntry(mediaId: Int, accessToken: String) {
        val media = post(
            "query (\$mediaId: Int) { Media(id: \$mediaId, type: ANIME) { mediaListEntry { id } } }",
            JSONObject().put("mediaId", mediaId), accessToken
        ).optJSONObject("Media")
        // No Media or no mediaListEntry means the user has not listed this anime, so the method
        // returns without a second request.
        val entryId = media?.optJSONObject("mediaListEntry")?.optInt("id") ?: return
        post(
            "mutation (\$id: Int) { DeleteMediaListEntry(id: \$id) { deleted } }",
            JSONObject().put("id", entryId), accessToken
        )
    }
}
