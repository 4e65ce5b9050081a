/*
 * Looks up intro, outro and recap skip intervals for one episode through the AniSkip v2 HTTP API
 * and turns them into SkipInterval values in milliseconds. The blocking OkHttp call runs on the IO
 * dispatcher, and each result is kept in a process-wide concurrent map keyed by MAL ID and
 * episode. A non-success response, a "found" flag that isn't true, or a missing results array is
 * stored as an empty list. A thrown exception returns empty without being stored.
 */
package com.ixnonex.aniverse.data.aniskip

import com.ixnonex.aniverse.data.SkipInterval
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AniSkipRepository {

    /**
     * One client is shared by every lookup; the timeouts cap how long a call can hold an IO
     * thread.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * The key leaves out the episode length, so whichever length was sent on the first lookup
     * decides the cached answer.
     */
    private val cache = ConcurrentHashMap<String, List<SkipInterval>>()

    private const val BASE_URL = "https://api.aniskip.com/v2/skip-times"

    /**
     * Fetch skip intervals for a given MAL ID and episode number.
     * Returns a list of [SkipInterval] with start / end in milliseconds.
     *
     * URL format: /v2/skip-times/{malId}/{episodeNumber}?types[]=op&types[]=ed&types[]=mixed-op&types[]=mixed-ed&types[]=recap&episodeLength=XX
     */
    suspend fun getSkipTimes(
        malId: Int,
        episode: Int,
        episodeLengthSec: Long = 0L
    ): List<SkipInterval> = withContext(Dispatchers.IO) {
        // Non-positive IDs return at once, with no request and no cache entry.
        if (malId <= 0 || episode <= 0) return@withContext emptyList()

        val cacheKey = "$malId:$episode"
        // Stored empty lists also return here, so a failed or missing lookup is not requested
        // again.
        cache[cacheKey]?.let { return@withContext it }

        try {
            // Negative lengths are sent as 0
            val len = episodeLengthSec.coerceAtLeast(0)
            val url = "$BASE_URL/$malId/$episode" +
                "?types[]=op&types[]=ed&types[]=mixed-op&types[]=mixed-ed&types[]=recap" +
                "&episodeLength=$len"

            val req = Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14) Aniverse/3.0")
                .build()

            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    cache[cacheKey] = emptyList()
                    return@withContext emptyList()
                }

                val json = JSONObject(resp.body!!.string())
                // A response without a "found" field counts as not found.
                if (!json.optBoolean("found", false)) {
                    cache[cacheKey] = emptyList()
                    return@withContext emptyList()
                }

                val results = json.optJSONArray("results") ?: run {
                    cache[cacheKey] = emptyList()
                    return@withContext emptyList()
                }

                buildList {
                    for (i in 0 until results.length()) {
                        val item = results.optJSONObject(i) ?: continue
                        val interval = item.optJSONObject("interval") ?: continue
                        // v2 uses "startTime"/"endTime" in seconds
                        val startSec = interval.optDouble("startTime", 0.0)
                        val endSec   = interval.optDouble("endTime", 0.0)
                        val type     = item.optString("skipType", "op")
                        // Seconds become milliseconds with the fraction truncated: 85.5 gives
                        // 85500 and 12.3456 gives 12345.
                        val startMs  = (startSec * 1000).toLong()
                        val endMs    = (endSec * 1000).toLong()
                        // Zero-length and inverted intervals are dropped, including items missing
                        // both times, which default to 0.0.
                        if (endSec > startSec) add(SkipInterval(startMs, endMs, type))
                    }
                }.also { cache[cacheKey] = it }
            }
        } catch (e: Exception) {
            // Timeouts, network errors and bad JSON end here and are not cached, so the next call
            // tries the network again.
            emptyList()
        }
    }
}
