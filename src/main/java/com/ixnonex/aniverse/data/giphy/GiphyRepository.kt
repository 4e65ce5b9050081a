/*
 * Fetches anime GIFs for search queries and category tabs by combining a small built-in collection
 * with results from the Giphy search endpoint, and memoizes the outcome in a process-wide map.
 * Both public suspend functions run on the IO dispatcher, check the shared cache first, and only
 * then call fetchFromGiphy, which turns any HTTP, parsing or network failure into an empty list.
 * searchGifs uses the built-in items only when the API returns nothing, while getCategoryGifs
 * always puts them ahead of the API results. Blank searches are routed to the Trending category.
 */
package com.ixnonex.aniverse.data.giphy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Loads anime GIFs from the Giphy search API, merged with a curated collection
 * that also serves as fallback when the API returns nothing.
 */
object GiphyRepository {

    /**
     * Sent as the api_key query parameter on every request built in fetchFromGiphy.
     */
    private const val GIPHY_API_KEY = "YOUR_GIPHY_API_KEY"
    private const val GIPHY_SEARCH_URL = "https://api.giphy.com/v1/gifs/search"
    private const val GIPHY_TRENDING_URL = "https://api.giphy.com/v1/gifs/trending"

    /**
     * One shared client serves every call; a request that exceeds these timeouts throws, and
     * fetchFromGiphy turns that into an empty list.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // ── In-memory cache ──────────────────────────────────────────────────────
    private val cache = ConcurrentHashMap<String, List<GifItem>>()

    /**
     * Every name here is also a key of the curated map and has its own query in getCategoryGifs,
     * so each tab gets both built-in items and a tuned search.
     */
    val TOP_ANIME_CATEGORIES = listOf(
        "Trending", "Dragon Ball", "Naruto", "One Piece",
        "Jujutsu Kaisen", "Demon Slayer", "Bleach", "Solo Leveling",
        "Attack on Titan", "Reactions", "Memes"
    )

    // Curated GIFs for each category
    private val CURATED_ANIME_GIFS: Map<String, List<GifItem>> = mapOf(
        "Trending" to listOf(
            GifItem("cur_tr_1", "Gojo Satoru Domain", "https://media.giphy.com/media/v1.Y2lkPTQxYzFiNDgxeWp2enY2bDJ0enlvaHpoeGZ4bzJwY3FranhmemoydWQ1aTE2c3N2cSZlcD12MV9naWZzX3NlYXJjaCZjdD1n/OU6tgBi0YJ4HK/200.gif"),
            GifItem("cur_tr_2", "Luffy Gear 5 Laugh", "https://media.giphy.com/media/WmkqburJqXziM/giphy.gif"),
            GifItem("cur_tr_3", "Tanjiro Hinokami Kagura", "https://media.giphy.com/media/dyjrpqaUVqCELGuQVr/giphy.gif"),
            GifItem("cur_tr_4", "Sukuna Malevolent Shrine", "https://media.giphy.com/media/4lu5FuhtrbaOQgKN57/giphy.gif"),
        ),
        "Dragon Ball" to listOf(
            GifItem("cur_db_1", "Goku Ultra Instinct", "https://media.giphy.com/media/19JSJ5ucu91R5D7a3w/giphy.gif"),
            GifItem("cur_db_2", "Vegeta Super Saiyan Blue", "https://media.giphy.com/media/thZQWKUyDWayA/giphy.gif"),
            GifItem("cur_db_3", "Goku Kamehameha", "https://media.giphy.com/media/oTjoawKEq3wYD5fKEh/giphy.gif"),
            GifItem("cur_db_4", "Gogeta Blue", "https://media.giphy.com/media/HeDLTI576bBgA/giphy.gif"),
        ),
        "Naruto" to listOf(
            GifItem("cur_nar_1", "Naruto Rasengan", "https://media.giphy.com/media/doX7ytfiD5ONT09ldZ/giphy.gif"),
            GifItem("cur_nar_2", "Sasuke Chidori", "https://media.giphy.com/media/JRlqKEzTDKcibTOEGgc/giphy.gif"),
            GifItem("cur_nar_3", "Kakashi Sharingan", "https://media.giphy.com/media/kHYWTCigdEKKk/giphy.gif"),
            GifItem("cur_nar_4", "Madara Uchiha Awaken", "https://media.giphy.com/media/sFSkNGLHOCEB2/giphy.gif"),
        ),
        "One Piece" to listOf(
            GifItem("cur_op_1", "Luffy Gear 5", "https://media.giphy.com/media/C3brYLms1bhv2/giphy.gif"),
            GifItem("cur_op_2", "Zoro Three Sword Style", "https://media.giphy.com/media/9az09tlYyYNfq/giphy.gif"),
            GifItem("cur_op_3", "Sanji Ifrit Jambe", "https://media.giphy.com/media/DMvXFFMFH252w/giphy.gif"),
            GifItem("cur_op_4", "Luffy Red Roc", "https://media.giphy.com/media/SEaKN8JCUjf2vLWSwg/giphy.gif"),
        ),
        "Jujutsu Kaisen" to listOf(
            GifItem("cur_jjk_1", "Gojo Satoru Hollow Purple", "https://media.giphy.com/media/UgV8Y7bDoxzdg4bamY/giphy.gif"),
            GifItem("cur_jjk_2", "Sukuna Fire Arrow", "https://media.giphy.com/media/4lu5FuhtrbaOQgKN57/giphy.gif"),
            GifItem("cur_jjk_3", "Yuji Itadori Black Flash", "https://media.giphy.com/media/fB2IRTXd07IkcZfwVv/giphy.gif"),
            GifItem("cur_jjk_4", "Toji Fushiguro", "https://media.giphy.com/media/108ck8LdAUmJKM/giphy.gif"),
        ),
        "Demon Slayer" to listOf(
            GifItem("cur_ds_1", "Tanjiro Sun Breathing", "https://media.giphy.com/media/dyjrpqaUVqCELGuQVr/giphy.gif"),
            GifItem("cur_ds_2", "Zenitsu God Speed", "https://media.giphy.com/media/fTN0kvVN78ysZFgg8a/giphy.gif"),
            GifItem("cur_ds_3", "Rengoku Set Your Heart Ablaze", "https://media.giphy.com/media/jh7F7XwHTywg85WBxL/giphy.gif"),
            GifItem("cur_ds_4", "Nezuko Demon Form", "https://media.giphy.com/media/X83F080ZLLJ5vWkcvV/giphy.gif"),
        ),
        "Bleach" to listOf(
            GifItem("cur_bl_1", "Ichigo Kurosaki Bankai", "https://media.giphy.com/media/8uaOiZk0xg2Na/giphy.gif"),
            GifItem("cur_bl_2", "Ichigo Hollow Mask", "https://media.giphy.com/media/M13G8I9Bt2ofsE56Fi/giphy.gif"),
            GifItem("cur_bl_3", "Aizen Sosuke", "https://media.giphy.com/media/13fTar4VWAu85W/giphy.gif"),
        ),
        "Solo Leveling" to listOf(
            GifItem("cur_sl_1", "Sung Jin-woo Arise", "https://media.giphy.com/media/B2pYWvuAH2cWA/giphy.gif"),
            GifItem("cur_sl_2", "Shadow Monarch Glow", "https://media.giphy.com/media/11ISwbg5jUhSLS/giphy.gif"),
        ),
        "Attack on Titan" to listOf(
            GifItem("cur_aot_1", "Levi Ackerman Spin Attack", "https://media.giphy.com/media/3o7btQ8jDTPGDpgc6I/giphy.gif"),
            GifItem("cur_aot_2", "Eren Yeager Attack Titan Roar", "https://media.giphy.com/media/tliTHiCU40HgCT2HAq/giphy.gif"),
            GifItem("cur_aot_3", "Mikasa Ackerman", "https://media.giphy.com/media/Ku1FyPdoBXVg4/giphy.gif"),
        ),
        "Reactions" to listOf(
            GifItem("cur_re_1", "Anime Shock", "https://media.giphy.com/media/13eshB55qyxLQA/giphy.gif"),
            GifItem("cur_re_2", "Anime Cry", "https://media.giphy.com/media/d2lcHJTG5Tscg/giphy.gif"),
            GifItem("cur_re_3", "Anime Mind Blown", "https://media.giphy.com/media/26ufdipQqU2lhNA4g/giphy.gif"),
            GifItem("cur_re_4", "Anime Hype / Cheers", "https://media.giphy.com/media/l41JRsph73VokN6ik/giphy.gif"),
        ),
        "Memes" to listOf(
            GifItem("cur_me_1", "Anime Nani", "https://media.giphy.com/media/Nszyj17J4fUK0fz5M0/giphy.gif"),
            GifItem("cur_me_2", "Anime Smug Face", "https://media.giphy.com/media/7SF5scGB2AFrgsXP63/giphy.gif"),
            GifItem("cur_me_3", "Anime Popcorn", "https://media.giphy.com/media/gl0mkIZOW6Nwc/giphy.gif"),
        ),
    )

    /**
     * Search GIFs from Giphy API. Falls back to curated data if the API returns nothing.
     */
    suspend fun searchGifs(query: String, limit: Int = 25): List<GifItem> = withContext(Dispatchers.IO) {
        // Trimming first means "  naruto " and "naruto" share one cache key and match titles the
        // same way.
        val cleanQuery = query.trim()
        // An empty or whitespace-only query returns the Trending tab, which is cached under its
        // own "cat:" key.
        if (cleanQuery.isBlank()) return@withContext getCategoryGifs("Trending", limit)

        // The key includes the limit, so the same query at limit 10 and at limit 25 is fetched and
        // stored separately.
        val cacheKey = "search:${cleanQuery.lowercase()}:$limit"
        cache[cacheKey]?.let { return@withContext it }

        // Try live Giphy API first
        val apiResults = fetchFromGiphy(cleanQuery, limit)
        // Only non-empty results are cached, so a query that finds nothing is sent to the API
        // again on the next call.
        if (apiResults.isNotEmpty()) {
            cache[cacheKey] = apiResults
            return@withContext apiResults
        }

        // Fallback: filter curated collection by query keyword
        val curatedMatch = CURATED_ANIME_GIFS.values.flatten()
            .filter { it.title.contains(cleanQuery, ignoreCase = true) }
        // This fallback ignores limit and returns every curated title containing the query, e.g.
        // "gojo" yields both the Trending and Jujutsu Kaisen Gojo entries.
        if (curatedMatch.isNotEmpty()) {
            cache[cacheKey] = curatedMatch
            return@withContext curatedMatch
        }

        return@withContext emptyList()
    }

    /**
     * Get GIFs for a specific anime-category tab.
     */
    suspend fun getCategoryGifs(category: String, limit: Int = 25): List<GifItem> = withContext(Dispatchers.IO) {
        // Unlike search keys, the category is not lowercased, so "naruto" and "Naruto" are cached
        // separately and only the exact key finds curated items.
        val cacheKey = "cat:$category:$limit"
        cache[cacheKey]?.let { return@withContext it }

        // Start with curated
        val curated = CURATED_ANIME_GIFS[category] ?: emptyList()

        // Try live fetch to merge and expand
        val searchQuery = when (category) {
            "Trending" -> "anime trending"
            "Dragon Ball" -> "dragon ball super anime"
            "Naruto" -> "naruto shippuden anime"
            "One Piece" -> "one piece anime"
            "Jujutsu Kaisen" -> "jujutsu kaisen anime"
            "Demon Slayer" -> "demon slayer kimetsu no yaiba"
            "Bleach" -> "bleach thousand year blood war"
            "Solo Leveling" -> "solo leveling anime"
            "Attack on Titan" -> "attack on titan anime"
            "Reactions" -> "anime reaction"
            "Memes" -> "anime meme"
            else -> "$category anime"
        }

        // A failed or empty fetch leaves only the curated items, so a known tab still shows
        // content when offline.
        val apiResults = fetchFromGiphy(searchQuery, limit)
        // Curated items come first, so they keep their place at the top. Items with a blank id are
        // de-duplicated by URL instead. The total can exceed limit: for example, 4 Naruto items
        // plus 25 API hits gives 29.
        val merged = (curated + apiResults).distinctBy { it.id.ifBlank { it.url } }
        val finalList = if (merged.isNotEmpty()) merged else curated
        // Unlike searchGifs, the result is cached even when it is empty, such as for an unknown
        // category with no API hits, so later calls skip the network until the process ends.
        cache[cacheKey] = finalList
        return@withContext finalList
    }

    /** Low-level Giphy REST API fetch. */
    private fun fetchFromGiphy(query: String, limit: Int): List<GifItem> {
        // Every exception, including IO timeouts and malformed JSON from the JSONObject
        // constructor, ends in the catch and yields an empty list.
        return try {
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            // rating=g is fixed for every request, and limit is passed through unchanged from the
            // caller.
            val url = "$GIPHY_SEARCH_URL?api_key=$GIPHY_API_KEY&q=$encodedQuery&limit=$limit&rating=g"
            val request = Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14) Aniverse/3.0")
                .build()

            // use is inline, so the early returns below exit fetchFromGiphy directly while still
            // closing the response.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return emptyList()

                val body = response.body?.string() ?: return emptyList()
                val json = JSONObject(body)
                // A body without a "data" array, such as an error payload, produces no items
                // rather than an exception.
                val data = json.optJSONArray("data") ?: return emptyList()
                val items = mutableListOf<GifItem>()
                for (i in 0 until data.length()) {
                    val obj = data.optJSONObject(i) ?: continue
                    // optString gives an empty string when "id" is missing, which is why
                    // getCategoryGifs falls back to the URL for de-duplication.
                    val id = obj.optString("id")
                    // The query stands in for the title only when the key is absent; an empty
                    // title string is kept as-is.
                    val title = obj.optString("title", query)
                    // Entries without an images object are skipped, so the result can hold fewer
                    // than limit items.
                    val images = obj.optJSONObject("images") ?: continue
                    // Get fixed_height or original as fallback
                    val fixedHeight = images.optJSONObject("fixed_height")
                    val fixedHeightSmall = images.optJSONObject("fixed_height_small")
                    val original = images.optJSONObject("original")
                    // The original rendition is used only when the fixed_height object is absent;
                    // if that object exists without a url, optString returns an empty string and
                    // no fallback happens.
                    val gifUrl = fixedHeight?.optString("url") ?: original?.optString("url") ?: continue
                    // The small rendition is the preview when present; otherwise the preview
                    // reuses the main URL.
                    val previewUrl = fixedHeightSmall?.optString("url") ?: gifUrl
                    // API items carry a preview URL and the "giphy" marker, whereas curated items
                    // use only the three-argument form.
                    items.add(GifItem(id, title, gifUrl, previewUrl, "giphy"))
                }
                items
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
