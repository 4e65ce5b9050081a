/*
 * Signs a user in to MyAnimeList through OAuth, reads anime lists from the MyAnimeList v2 API or
 * the public Jikan API, and writes or deletes list entries. Sign-in takes two calls in order:
 * getOAuthUrl stores a fresh verifier in pendingCodeVerifier, and exchangeCodeForToken later sends
 * that verifier with the returned code, then passes the tokens to fetchViewer to build a
 * MalAccount. Both list sources become WatchlistItem objects. Statuses are mapped through
 * TrackerStatusMapper, and 1–10 scores become 10–100. Every network call runs on Dispatchers.IO
 * through one shared OkHttpClient.
 */
package com.ixnonex.aniverse.data.tracker

import android.util.Base64
import android.util.Log
import com.ixnonex.aniverse.data.WatchlistItem
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object MalTrackerClient {
    private const val TAG = "MalTrackerClient"

    /**
     * Sent as client_id during sign-in and as the X-MAL-CLIENT-ID header in the fallback list
     * read.
     */
    const val CLIENT_ID = "YOUR_MAL_CLIENT_ID"
    /**
     * Sent as code_verifier only when no verifier is pending, for example when
     * exchangeCodeForToken runs without an earlier getOAuthUrl in the same process.
     */
    const val CODE_CHALLENGE = "01234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567"
    
    private const val BASE_API = "https://api.myanimelist.net/v2"
    private const val TOKEN_URL = "https://myanimelist.net/v1/oauth2/token"

    /**
     * Shared by every request here, so each call gets 15-second connect and read limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val secureRandom = SecureRandom()

    /**
     * Holds one verifier at a time: each getOAuthUrl call overwrites it, so only the most recently
     * issued URL's code will match at exchange. Volatile makes a write on one thread visible to
     * the IO thread that reads it.
     */
    @Volatile
    private var pendingCodeVerifier: String? = null

    /**
     * Encodes 64 random bytes as URL-safe Base64 without padding or line breaks, giving 86
     * characters that can go into a query string unescaped.
     */
    private fun generateCodeVerifier(): String {
        val bytes = ByteArray(64)
        secureRandom.nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * With code_challenge_method=plain the challenge equals the verifier, so the same string
     * appears in this URL and is sent again in exchangeCodeForToken.
     */
    fun getOAuthUrl(): String {
        val verifier = generateCodeVerifier()
        pendingCodeVerifier = verifier
        return "https://myanimelist.net/v1/oauth2/authorize?" +
                "response_type=code&" +
                "client_id=$CLIENT_ID&" +
                "code_challenge=$verifier&" +
                "code_challenge_method=plain"
    }

    /**
     * Suspends until the token is exchanged and the profile is loaded. It throws on an HTTP
     * failure, on a missing access_token, or on any network error, because execute is not wrapped
     * in a try.
     */
    suspend fun exchangeCodeForToken(code: String): MalAccount = withContext(Dispatchers.IO) {
        val formBody = FormBody.Builder()
            .add("client_id", CLIENT_ID)
            .add("code", code)
            .add("code_verifier", pendingCodeVerifier ?: CODE_CHALLENGE)
            .add("grant_type", "authorization_code")
            .build()

        val request = Request.Builder()
            .url(TOKEN_URL)
            .post(formBody)
            .build()

        val response = client.newCall(request).execute()
        // The body is read before close. The status code and isSuccessful stay readable afterwards
        // for the check below.
        val bodyStr = response.body?.string() ?: ""
        response.close()

        if (!response.isSuccessful) {
            Log.e(TAG, "Token exchange failed: HTTP ${response.code} - $bodyStr")
            throw Exception("Failed to authorize with MyAnimeList: HTTP ${response.code}")
        }

        val json = JSONObject(bodyStr)
        val accessToken = json.getString("access_token")
        val refreshToken = json.optString("refresh_token").takeIf { it.isNotBlank() }
        val expiresIn = json.optLong("expires_in", 2592000) // Default 30 days
        // Converts seconds to an absolute epoch time in milliseconds. For example, expires_in 3600
        // gives now + 3,600,000.
        val expiresAt = System.currentTimeMillis() + (expiresIn * 1000L)

        fetchViewer(accessToken, refreshToken, expiresAt)
    }

    /**
     * With the default arguments the returned account has no refresh token and an expiresAt of 0.
     * A non-2xx reply or a missing "name" field throws.
     */
    suspend fun fetchViewer(accessToken: String, refreshToken: String? = null, expiresAt: Long = 0): MalAccount =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("$BASE_API/users/@me")
                .header("Authorization", "Bearer $accessToken")
                .build()

            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            response.close()

            if (!response.isSuccessful) {
                Log.e(TAG, "Fetch viewer failed: HTTP ${response.code} - $bodyStr")
                throw Exception("Failed to fetch user details from MyAnimeList")
            }

            val json = JSONObject(bodyStr)
            val username = json.getString("name")
            // A missing or blank picture becomes null rather than an empty string.
            val picture = json.optString("picture").takeIf { it.isNotBlank() }

            MalAccount(
                username = username,
                avatarUrl = picture,
                accessToken = accessToken,
                refreshToken = refreshToken,
                expiresAt = expiresAt,
            )
        }

    /**
     * Reads only the public Jikan profile. A non-2xx reply or malformed JSON still yields an
     * account, just with a null avatar, but a network exception from execute propagates. The
     * account carries an empty access token and an expiresAt of 0.
     */
    suspend fun fetchUserByUsername(username: String): MalAccount = withContext(Dispatchers.IO) {
        val name = username.trim()
        val request = Request.Builder()
            .url("https://api.jikan.moe/v4/users/$name")
            .header("Accept", "application/json")
            .build()

        val response = client.newCall(request).execute()
        val bodyStr = response.body?.string() ?: ""
        response.close()

        var picture: String? = null
        if (response.isSuccessful) {
            try {
                val json = JSONObject(bodyStr)
                val profile = json.optJSONObject("data")
                picture = profile?.optJSONObject("images")?.optJSONObject("jpg")?.optString("image_url")?.takeIf { it.isNotBlank() }
            } catch (_: Exception) {}
        }

        MalAccount(
            username = name,
            avatarUrl = picture,
            accessToken = "",
            refreshToken = null,
            expiresAt = 0L,
        )
    }

    /**
     * Fetches public MAL anime list for any user using two tiers:
     *  1. Jikan v4 /users/{username}/animelist/all — no auth required
     *  2. MAL API v2 with X-MAL-CLIENT-ID header — fallback
     */
    suspend fun fetchUserAnimeListByUsername(username: String): List<WatchlistItem> =
        withContext(Dispatchers.IO) {
            // Whitespace is trimmed so a pasted name still forms a valid path segment. The name is
            // not otherwise escaped.
            val cleanUsername = username.trim()

            // ── Tier 1: Jikan v4 public list ──────────────────────────────────
            val request = Request.Builder()
                .url("https://api.jikan.moe/v4/users/$cleanUsername/animelist/all")
                .header("Accept", "application/json")
                .build()
            try {
                val response = client.newCall(request).execute()
                val bodyStr = response.body?.string() ?: ""
                response.close()

                if (response.isSuccessful) {
                    val json = JSONObject(bodyStr)
                    // A successful reply with no "data" array returns an empty list at once and
                    // skips the MAL fallback. Only an empty result, an HTTP failure, or an
                    // exception reaches Tier 2.
                    val data = json.optJSONArray("data") ?: return@withContext emptyList()
                    val result = ArrayList<WatchlistItem>()
                    for (i in 0 until data.length()) {
                        val item = data.optJSONObject(i)
                        // Entries without an "entry" object are skipped. A missing mal_id,
                        // however, throws from getInt, which abandons the whole Jikan result and
                        // falls back to Tier 2.
                        val entry = item?.optJSONObject("entry") ?: continue
                        val id = entry.getInt("mal_id")
                        val title = entry.optString("title", "MAL Anime $id")
                        val imagesObj = entry.optJSONObject("images")
                        val jpg = imagesObj?.optJSONObject("jpg")
                        // Prefers the large JPG, then the regular one, and uses an empty string
                        // when neither exists.
                        val coverImage = jpg?.optString("large_image_url")?.takeIf { it.isNotBlank() }
                            ?: jpg?.optString("image_url")?.takeIf { it.isNotBlank() }
                            ?: ""
                        val score = item?.optInt("score", 0) ?: 0
                        // A score of 7 becomes 70. A score of 0 means unscored and becomes null.
                        val userScore = if (score > 0) score * 10 else null
                        val watchStatus = item?.optString("status")
                        val zenkaiStatus = TrackerStatusMapper.malToZenkai(watchStatus)
                        val progress = item?.optInt("episodes_watched", 0) ?: 0
                        // addedAt is read per item, so items keep their response order when
                        // sorted by it.
                        val now = System.currentTimeMillis()
                        result.add(WatchlistItem(
                            animeId = id,
                            title = title,
                            cover = coverImage,
                            score = userScore,
                            genres = emptyList(),
                            episodes = null,
                            status = zenkaiStatus,
                            progressEpisode = progress,
                            releaseYear = null,
                            addedAt = now,
                        ))
                    }
                    if (result.isNotEmpty()) return@withContext result
                }
            } catch (e: Exception) {
                Log.w(TAG, "Jikan public list fetch failed, falling back to MAL API", e)
            }

            // ── Tier 2: MAL API v2 with public X-MAL-CLIENT-ID ────────────────
            val fields = "list_status{status,score,num_episodes_watched,updated_at}," +
                "num_episodes,main_picture,genres,start_season,title"
            // Makes a single request with limit=500 and uses whatever entries that page returns.
            val url = "$BASE_API/users/$cleanUsername/animelist?fields=$fields&limit=500"

            val fallbackRequest = Request.Builder()
                .url(url)
                .header("X-MAL-CLIENT-ID", CLIENT_ID)
                .build()
            try {
                val response = client.newCall(fallbackRequest).execute()
                val bodyStr = response.body?.string() ?: ""
                response.close()

                if (response.isSuccessful) {
                    val json = JSONObject(bodyStr)
                    val data = json.optJSONArray("data") ?: return@withContext emptyList()
                    // The MAL v2 shape nests each entry under "node", unlike Jikan's "entry", so
                    // it goes through the shared parser.
                    return@withContext parseMalDataArray(data)
                }
            } catch (e: Exception) {
                Log.e(TAG, "MAL API public list fetch error", e)
            }

            // Reached when both tiers fail or return nothing usable. Errors are only logged, never
            // thrown.
            emptyList()
        }

    /**
     * Reads the signed-in user's own list. A non-2xx reply returns an empty list, but network and
     * JSON errors propagate to the caller.
     */
    suspend fun fetchUserAnimeList(accessToken: String): List<WatchlistItem> =
        withContext(Dispatchers.IO) {
            val fields = "list_status{status,score,num_episodes_watched,updated_at}," +
                         "num_episodes,main_picture,genres,start_season,title"
            val limit = 500
            val url = "$BASE_API/users/@me/animelist?fields=$fields&limit=$limit"

            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $accessToken")
                .build()

            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            response.close()

            if (!response.isSuccessful) {
                Log.e(TAG, "Fetch anime list failed: HTTP ${response.code} - $bodyStr")
                return@withContext emptyList()
            }

            val json = JSONObject(bodyStr)
            val data = json.optJSONArray("data") ?: return@withContext emptyList()

            parseMalDataArray(data)
        }

    /**
     * Used by both the fallback public read and the authenticated read. A missing node id throws
     * from getInt and aborts the whole parse rather than skipping that entry.
     */
    private fun parseMalDataArray(data: JSONArray): List<WatchlistItem> {
        val result = ArrayList<WatchlistItem>()
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i)
            val node = item?.optJSONObject("node") ?: continue
            // May be null for an entry without a list status. The status then passes through the
            // mapper as null, and progress and score fall back to 0 and null.
            val listStatus = item?.optJSONObject("list_status")

            val id = node.getInt("id")
            val title = node.optString("title", "MAL Anime $id")

            val mainPicture = node.optJSONObject("main_picture")
            val coverImage = mainPicture?.optString("large")?.takeIf { it.isNotBlank() }
                ?: mainPicture?.optString("medium")?.takeIf { it.isNotBlank() }
                ?: ""

            // isNull is true both for a JSON null and for an absent key, so either gives null
            // episodes instead of a getInt exception.
            val totalEpisodes = if (node.isNull("num_episodes")) null else node.getInt("num_episodes")

            val malStatus = listStatus?.optString("status")
            val zenkaiStatus = TrackerStatusMapper.malToZenkai(malStatus)
            val currentProgress = listStatus?.optInt("num_episodes_watched", 0) ?: 0

            val score = listStatus?.optInt("score", 0) ?: 0
            val userScore = if (score > 0) score * 10 else null // MAL 10-scale → 100-scale

            val genres = ArrayList<String>()
            val genArr = node.optJSONArray("genres")
            if (genArr != null) {
                for (g in 0 until genArr.length()) {
                    val gName = genArr.optJSONObject(g)?.optString("name")
                    // Genre objects without a usable name are dropped, so the list may be shorter
                    // than the source array.
                    if (!gName.isNullOrBlank()) genres.add(gName)
                }
            }

            val startSeason = node.optJSONObject("start_season")
            // optString turns a numeric year into text, so 2021 becomes "2021", and a missing
            // season gives null.
            val season = startSeason?.optString("year")?.takeIf { it.isNotBlank() }

            // Each item reads the clock separately, matching the Jikan path, so addedAt does not
            // decrease along the response order.
            val now = System.currentTimeMillis()
            result.add(WatchlistItem(
                animeId = id,
                title = title,
                cover = coverImage,
                score = userScore,
                genres = genres,
                episodes = totalEpisodes,
                status = zenkaiStatus,
                progressEpisode = currentProgress,
                releaseYear = season,
                addedAt = now,
            ))
        }
        return result
    }

    /**
     * Expects status in the app's own vocabulary and converts it for MAL before sending. It
     * returns true only for a 2xx reply and false on any HTTP or network failure.
     */
    suspend fun updateAnimeStatus(
        malId: Int,
        status: String,
        progress: Int,
        scoreTenScale: Int? = null,
        accessToken: String,
    ): Boolean = withContext(Dispatchers.IO) {
        val bodyBuilder = FormBody.Builder()
            .add("status", TrackerStatusMapper.zenkaiToMal(status))
            .add("num_watched_episodes", progress.toString())

        // A null score, or one outside 0–10 such as 11, is left out, so MAL keeps its stored
        // score. 0 is still sent.
        if (scoreTenScale != null && scoreTenScale in 0..10) {
            bodyBuilder.add("score", scoreTenScale.toString())
        }

        val request = Request.Builder()
            .url("$BASE_API/anime/$malId/my_list_status")
            .patch(bodyBuilder.build())
            .header("Authorization", "Bearer $accessToken")
            .build()

        try {
            val response = client.newCall(request).execute()
            val success = response.isSuccessful
            response.close()
            success
        } catch (e: Exception) {
            Log.e(TAG, "Failed updateAnimeStatus on MAL for $malId", e)
            false
        }
    }

    /**
     * Removes the entry from the user's MAL list. Any non-2xx reply or thrown exception yields
     * false, and the exception is logged rather than rethrown.
     */
    suspend fun deleteAnimeStatus(malId: Int, accessToken: String): Boolean = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$BASE_API/anime/$malId/my_list_status")
            .delete()
            .header("Authorization", "Bearer $accessToken")
            .build()

        try {
            val response = client.newCall(request).execute()
            val success = response.isSuccessful
            response.close()
            success
        } catch (e: Exception) {
            Log.e(TAG, "Failed deleteAnimeStatus on MAL for $malId", e)
            false
        }
    }
}
