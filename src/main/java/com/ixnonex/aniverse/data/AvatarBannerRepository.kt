/*
 * Serves avatar and banner lists, first parsed from bundled JSON assets and then replaced by the
 * first remote list that parses to at least one usable item. init loads the assets on the calling
 * thread, marks the object initialized, and starts syncRemote on the IO dispatcher. Each
 * successful load writes both the cached list and its StateFlow, so collectors see the local list
 * first and then any remote one. The getters reload assets while a cache is still empty, and the
 * category helpers build filter lists from whatever the getters return.
 */
package com.ixnonex.aniverse.data

import android.content.Context
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Provides avatars and banners from bundled JSON assets and replaces them
 * with remote lists when one of the remote URLs returns a non-empty list.
 */
object AvatarBannerRepository {

    /**
     * Tried in order; the first mirror whose response parses to a non-empty list wins and the rest
     * are skipped.
     */
    private val REMOTE_AVATAR_URLS = listOf(
        "https://assets-mirror-one.example/avatars.json",
        "https://assets-mirror-two.example/avatars.json",
        "https://assets-mirror-three.example/avatars.json"
    )
    private val REMOTE_BANNER_URLS = listOf(
        "https://assets-mirror-one.example/banners.json",
        "https://assets-mirror-two.example/banners.json",
        "https://assets-mirror-three.example/banners.json"
    )

    /**
     * One client for every remote request: a mirror that takes longer than 10 s to connect or
     * stalls reading for 15 s throws, and syncRemote moves on to the next URL.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Starts empty, so collectors see an empty list until the assets or a remote list are
     * published.
     */
    private val _avatarsFlow = MutableStateFlow<List<AvatarItem>>(emptyList())
    val avatarsFlow: StateFlow<List<AvatarItem>> = _avatarsFlow.asStateFlow()

    private val _bannersFlow = MutableStateFlow<List<BannerItem>>(emptyList())
    val bannersFlow: StateFlow<List<BannerItem>> = _bannersFlow.asStateFlow()

    /**
     * Guards only init; getAvatars and getBanners can load assets before init is ever called.
     */
    private var isInitialized = false

    /**
     * An empty cache means nothing usable is loaded yet, which makes the getters retry reading the
     * assets.
     */
    private var cachedAvatars: List<AvatarItem> = emptyList()
    private var cachedBanners: List<BannerItem> = emptyList()

    /**
     * Initializes the repository. Loads local fallback JSON synchronously,
     * and launches a background request to fetch from the remote URLs.
     */
    fun init(context: Context) {
        // A call made after an earlier one has finished returns here without starting another
        // sync.
        if (isInitialized) return
        // The local lists are published before the remote job starts, and loadLocalAssets skips
        // any non-empty cache, so a later remote list is not overwritten by assets.
        loadLocalAssets(context) // Ensure local assets are loaded first
        isInitialized = true
        
        CoroutineScope(Dispatchers.IO).launch {
            syncRemote()
        }
    }

    /**
     * Locks on the repository object, so two callers cannot parse the assets at the same moment.
     */
    @Synchronized
    private fun loadLocalAssets(context: Context) {
        // If avatars.json is missing or unreadable, the error is caught and the cache stays empty,
        // so later getter calls try again.
        if (cachedAvatars.isEmpty()) {
            try {
                context.assets.open("avatars.json").use { inputStream ->
                    val data = InputStreamReader(inputStream, Charsets.UTF_8).use { it.readText() }
                    cachedAvatars = parseAvatarsJson(data)
                    _avatarsFlow.value = cachedAvatars
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Banners load separately, so a failure on avatars does not stop the banners from loading.
        if (cachedBanners.isEmpty()) {
            try {
                context.assets.open("banners.json").use { inputStream ->
                    val data = InputStreamReader(inputStream, Charsets.UTF_8).use { it.readText() }
                    cachedBanners = parseBannersJson(data)
                    _bannersFlow.value = cachedBanners
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * May return the remote list once syncRemote has succeeded; an empty result means the assets
     * gave no usable entries.
     */
    fun getAvatars(context: Context): List<AvatarItem> {
        if (cachedAvatars.isEmpty()) {
            loadLocalAssets(context)
        }
        return cachedAvatars
    }

    fun getBanners(context: Context): List<BannerItem> {
        if (cachedBanners.isEmpty()) {
            loadLocalAssets(context)
        }
        return cachedBanners
    }

    /**
     * Returns unique sorted categories for avatar tags
     */
    fun getAvatarCategories(context: Context): List<String> {
        // "All" always comes first, followed by distinct non-blank tags in String order, e.g. tag
        // lists [b, a] and [a] give [All, a, b].
        val avatars = getAvatars(context)
        val tags = mutableSetOf<String>()
        avatars.forEach { tags.addAll(it.tags) }
        val list = mutableListOf("All")
        list.addAll(tags.filter { it.isNotBlank() }.sorted())
        return list
    }

    /**
     * Returns unique sorted categories for banner categories
     */
    fun getBannerCategories(context: Context): List<String> {
        val banners = getBanners(context)
        val categories = mutableSetOf<String>()
        // An entry with no category was parsed as "General", so that name shows up here as its own
        // category.
        banners.forEach { if (it.category.isNotBlank()) categories.add(it.category) }
        val list = mutableListOf("All")
        list.addAll(categories.sorted())
        return list
    }

    /**
     * Skips entries that are not objects or have a blank url. A missing id becomes position + 1,
     * so the third entry gets 3. Invalid JSON is caught and returns an empty list.
     */
    private fun parseAvatarsJson(jsonStr: String): List<AvatarItem> {
        val list = mutableListOf<AvatarItem>()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val id = obj.optInt("id", i + 1)
                val url = obj.optString("url", "")
                val tagsArr = obj.optJSONArray("tags")
                val tags = mutableListOf<String>()
                if (tagsArr != null) {
                    for (j in 0 until tagsArr.length()) {
                        // Non-string values come back in their string form, and blank tags are
                        // dropped.
                        val tag = tagsArr.optString(j)
                        if (tag.isNotBlank()) tags.add(tag)
                    }
                }
                if (url.isNotBlank()) {
                    list.add(AvatarItem(id, tags, url))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Follows the same rules as the avatar parser. A missing category defaults to "General".
     */
    private fun parseBannersJson(jsonStr: String): List<BannerItem> {
        val list = mutableListOf<BannerItem>()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val id = obj.optInt("id", i + 1)
                val category = obj.optString("category", "General")
                val url = obj.optString("url", "")
                if (url.isNotBlank()) {
                    list.add(BannerItem(id, category, url))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Fetches avatars first, then banners, one request at a time. Any network or parse failure for
     * a URL is swallowed. If every mirror fails, the local lists stay in place.
     */
    private suspend fun syncRemote() = withContext(Dispatchers.IO) {
        // Try fetching avatars from multiple URLs
        for (url in REMOTE_AVATAR_URLS) {
            try {
                val request = Request.Builder().url(url).build()
                val success = client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // A response without a body counts as a failure, and the loop moves on to
                        // the next mirror.
                        val body = response.body?.string() ?: return@use false
                        val parsed = parseAvatarsJson(body)
                        // An empty parse result, from invalid JSON or no usable entries, never
                        // replaces the current list.
                        if (parsed.isNotEmpty()) {
                            cachedAvatars = parsed
                            _avatarsFlow.value = parsed
                            return@use true
                        }
                    }
                    false
                }
                if (success) break
            } catch (e: Exception) {
                // Continue to next URL
            }
        }

        // Try fetching banners from multiple URLs
        for (url in REMOTE_BANNER_URLS) {
            try {
                val request = Request.Builder().url(url).build()
                val success = client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body?.string() ?: return@use false
                        val parsed = parseBannersJson(body)
                        if (parsed.isNotEmpty()) {
                            cachedBanners = parsed
                            _bannersFlow.value = parsed
                            return@use true
                        }
                    }
                    false
                }
                if (success) break
            } catch (e: Exception) {
                // Continue to next URL
            }
        }
    }
}
