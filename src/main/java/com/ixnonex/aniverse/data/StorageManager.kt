/*
 * Persists the app's local state in one private SharedPreferences file: the anime watchlist and
 * watch history, manga bookmarks and reading history, novel history, the user profile, theme,
 * playback and tracker settings, linked accounts, time-spent records and notification flags. Lists
 * and objects are stored as JSON strings. Methods that change one entry read the whole list,
 * change it in memory and write the whole string back with apply(). Most readers fill missing
 * fields with defaults and return an empty or default value when parsing fails. Some methods feed
 * others: recordProgress stores per-episode positions and then calls updateWatchlistProgress, and
 * recordMangaProgress writes the per-chapter page keys that getMangaChapterPageProgress reads. The
 * manga and novel readers drop duplicate entries, and the three record methods keep only the 30
 * newest history items.
 */
package com.ixnonex.aniverse.data

import android.content.Context
import android.content.SharedPreferences
import com.ixnonex.aniverse.data.manga.MangaBookmarkItem
import com.ixnonex.aniverse.data.manga.MangaBookmarkType
import com.ixnonex.aniverse.data.manga.MangaHistoryItem
import com.ixnonex.aniverse.data.manga.MangaRepository
import com.ixnonex.aniverse.data.novel.NovelHistoryItem
import com.ixnonex.aniverse.player.CinePlayerCustomizationSettings
import com.ixnonex.aniverse.ui.theme.AnimeTheme
import com.ixnonex.aniverse.ui.theme.ThemeSettings
import org.json.JSONArray
import org.json.JSONObject

/**
 * Takes the Context only to open the preferences file in the property initializer. Because it is a
 * plain constructor parameter and not a property, no reference to it is kept. The file name and
 * mode are fixed, so every instance in the app process reads and writes the same file, whichever
 * Context was used to create it.
 */
class StorageManager(context: Context) {
    /**
     * Every method below goes through this one preferences object. Writes use apply(), which
     * updates the in-memory copy at once and saves to disk in the background, so a get right after
     * a save in the same process already sees the new value.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("aniverse_storage", Context.MODE_PRIVATE)

    /**
     * Fixed keys for the stored JSON strings and flags. Some entries live under keys built at call
     * time instead: pos_ and dur_ per anime episode, manga_page_ per manga chapter,
     * key_time_spent_ per user, and the welcome-config and notification-set keys written inline
     * further down.
     */
    companion object {
        private const val KEY_WATCHLIST = "key_watchlist"
        private const val KEY_HISTORY = "key_history"
        private const val KEY_MANGA_BOOKMARKS = "key_manga_bookmarks"
        private const val KEY_MANGA_HISTORY = "key_manga_history"
        private const val KEY_NOVEL_HISTORY = "key_novel_history"
        private const val KEY_USER_PROFILE = "key_user_profile"
        private const val KEY_THEME_SETTINGS = "key_theme_settings"
        private const val KEY_PREFERRED_SERVER = "key_preferred_server"
        private const val KEY_AUTO_PLAY_NEXT = "key_auto_play_next"
        private const val KEY_AUTO_SKIP_INTRO_OUTRO = "key_auto_skip_intro_outro"
        private const val KEY_ANILIST_ACCOUNT = "key_anilist_account"
        private const val KEY_MAL_ACCOUNT = "key_mal_account"
        private const val KEY_DISCORD_ACCOUNT = "key_discord_account"
        private const val KEY_DISCORD_CLIENT_ID = "key_discord_client_id"
        private const val KEY_DISCORD_CLIENT_SECRET = "key_discord_client_secret"
        private const val KEY_TRACKER_SETTINGS = "key_tracker_settings"
        // No method here reads this key. getTimeSpentRecord deletes it whenever it is present, and
        // time-spent records are stored under the per-user keys made by getTimeSpentKey.
        private const val KEY_TIME_SPENT = "key_time_spent"
        private const val KEY_CINEPLAYER_CUSTOMIZATION = "key_cineplayer_customization"
    }

    // --- Watchlist Methods ---

    fun getWatchlist(): List<WatchlistItem> {
        // A missing key means nothing has been saved yet, so the method returns an empty list
        // without parsing anything.
        val json = prefs.getString(KEY_WATCHLIST, null) ?: return emptyList()
        // A parse failure of any kind throws into the catch below, and the whole list comes back
        // empty, not partial. That includes a single entry that lacks animeId, title or cover,
        // because those are read with getInt and getString, which throw.
        return try {
            val array = JSONArray(json)
            val list = mutableListOf<WatchlistItem>()
            for (i in 0 until array.length()) {
                // withoutNulls strips the JSON nulls that saveWatchlist writes for banner, score,
                // episodes and releaseYear. After that, isNull below is true for those keys, and
                // optString returns an empty string, which takeIf turns back into null.
                val obj = array.getJSONObject(i).withoutNulls()
                
                // Genres and custom tags are optional arrays, and an item without them gets an
                // empty list. Each element is read with optString, so a non-string element is kept
                // as its string form.
                val genres = mutableListOf<String>()
                val genresArr = obj.optJSONArray("genres")
                if (genresArr != null) {
                    for (j in 0 until genresArr.length()) {
                        genres.add(genresArr.optString(j))
                    }
                }
                
                val customTags = mutableListOf<String>()
                val tagsArr = obj.optJSONArray("customTags")
                if (tagsArr != null) {
                    for (j in 0 until tagsArr.length()) {
                        customTags.add(tagsArr.optString(j))
                    }
                }
                
                // An item without addedAt gets the time of the read, and updatedAt falls back to
                // addedAt, so an item missing both reports the same instant for each. The default
                // is taken again on every read until the list is saved once more.
                val addedAt = obj.optLong("addedAt", System.currentTimeMillis())
                
                // status defaults to plan_to_watch when it is missing or blank, progressEpisode
                // defaults to 0, and a blank releaseYear becomes null.
                list.add(
                    WatchlistItem(
                        animeId = obj.getInt("animeId"),
                        title = obj.getString("title"),
                        cover = obj.getString("cover"),
                        banner = obj.optString("banner").takeIf { it.isNotBlank() },
                        score = if (obj.isNull("score")) null else obj.getInt("score"),
                        genres = genres,
                        episodes = if (obj.isNull("episodes")) null else obj.getInt("episodes"),
                        status = obj.optString("status").takeIf { it.isNotBlank() } ?: "plan_to_watch",
                        progressEpisode = obj.optInt("progressEpisode", 0),
                        releaseYear = obj.optString("releaseYear").takeIf { it.isNotBlank() },
                        customTags = customTags,
                        addedAt = addedAt,
                        updatedAt = obj.optLong("updatedAt", addedAt)
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Each call parses the whole stored list. The same is true of getWatchlistItem below, which
     * returns the first entry with the id, or null when there is none.
     */
    fun isInWatchlist(animeId: Int): Boolean {
        return getWatchlist().any { it.animeId == animeId }
    }

    fun getWatchlistItem(animeId: Int): WatchlistItem? {
        return getWatchlist().firstOrNull { it.animeId == animeId }
    }

    /**
     * Returns true when the anime was added and false when an existing entry with the same id was
     * removed. A new entry goes to the front with progress 0 and both timestamps set to now.
     * episodes falls back to anime.nextEpisode when anime.episodes is null, and a blank
     * displayYear is stored as null.
     */
    fun toggleWatchlist(anime: Anime, defaultStatus: String = "plan_to_watch"): Boolean {
        val list = getWatchlist().toMutableList()
        val index = list.indexOfFirst { it.animeId == anime.id }
        val isAdding = if (index >= 0) {
            list.removeAt(index)
            false
        } else {
            val now = System.currentTimeMillis()
            list.add(0, WatchlistItem(
                animeId = anime.id,
                title = anime.title,
                cover = anime.cover,
                banner = anime.banner,
                score = anime.score,
                genres = anime.genres,
                episodes = anime.episodes ?: anime.nextEpisode,
                status = defaultStatus,
                progressEpisode = 0,
                releaseYear = anime.displayYear.takeIf { it.isNotBlank() },
                addedAt = now,
                updatedAt = now
            ))
            true
        }
        // The list is written back in both branches, so each toggle is one read and one write of
        // the whole JSON array.
        saveWatchlist(list)
        return isAdding
    }

    /**
     * For an existing entry only status and updatedAt change; progress, tags and addedAt stay as
     * they are. When the id is absent, an entry is created only if anime is given. With anime null
     * and no entry, the unchanged list is written back.
     */
    fun setWatchlistStatus(animeId: Int, status: String, anime: Anime? = null) {
        val list = getWatchlist().toMutableList()
        val index = list.indexOfFirst { it.animeId == animeId }
        val now = System.currentTimeMillis()
        if (index >= 0) {
            list[index] = list[index].copy(status = status, updatedAt = now)
        } else if (anime != null) {
            list.add(0, WatchlistItem(
                animeId = anime.id,
                title = anime.title,
                cover = anime.cover,
                banner = anime.banner,
                score = anime.score,
                genres = anime.genres,
                episodes = anime.episodes ?: anime.nextEpisode,
                status = status,
                progressEpisode = 0,
                releaseYear = anime.displayYear.takeIf { it.isNotBlank() },
                addedAt = now,
                updatedAt = now
            ))
        }
        saveWatchlist(list)
    }

    /**
     * recordProgress calls this after every playback save. It does nothing when the anime is not
     * in the watchlist, so watching alone never adds it. plan_to_watch becomes watching on the
     * first recorded episode, and any other status is kept unless one of the two rules below
     * applies.
     */
    fun updateWatchlistProgress(animeId: Int, episode: Int, totalEpisodes: Int?) {
        val list = getWatchlist().toMutableList()
        val index = list.indexOfFirst { it.animeId == animeId }
        if (index >= 0) {
            val old = list[index]
            // maxOf keeps progress from going backwards when an earlier episode is replayed, for
            // example stored 8 with episode 3 stays at 8; a rewatch starts again from its episode.
            var newProg = maxOf(old.progressEpisode, episode)
            var newStatus = if (old.status == "plan_to_watch") "watching" else old.status
            
            // Replaying episode 1 of a completed series that has more than one episode starts a
            // rewatch. For example, completed at 12 of 12 with episode 1 of 12 gives rewatching
            // with progress 1. A one-episode series never enters this branch, so replaying it
            // leaves it completed.
            if (newStatus == "completed" && episode == 1 && totalEpisodes != null && totalEpisodes > 1) {
                newStatus = "rewatching"
                newProg = episode
            } else if (totalEpisodes != null && newProg >= totalEpisodes && totalEpisodes > 0) {
                newStatus = "completed"
            }
            
            // episodes is filled from totalEpisodes only when the entry had no count, so a stored
            // count is never replaced by the player's value. The completion test above still uses
            // totalEpisodes, not the stored count.
            list[index] = old.copy(
                progressEpisode = newProg,
                episodes = old.episodes ?: totalEpisodes,
                status = newStatus,
                updatedAt = System.currentTimeMillis()
            )
            saveWatchlist(list)
        }
    }

    /**
     * On an existing entry, each null argument leaves that field unchanged. When the entry is
     * missing, one is created only if anime is given, using plan_to_watch, progress 0 and no tags
     * for any argument left null.
     */
    fun setWatchlistDetails(
        animeId: Int,
        status: String? = null,
        progressEpisode: Int? = null,
        customTags: List<String>? = null,
        anime: Anime? = null
    ) {
        val list = getWatchlist().toMutableList()
        val index = list.indexOfFirst { it.animeId == animeId }
        val now = System.currentTimeMillis()
        if (index >= 0) {
            val old = list[index]
            val newProg = progressEpisode ?: old.progressEpisode
            val newStatus = status ?: old.status
            
            var finalStatus = newStatus
            // Auto-completion applies only when the resulting status is watching and the stored
            // episode count is positive. For example, 12 stored episodes with progress set to 12
            // and status watching save as completed, while the same progress with on_hold stays
            // on_hold. A newly created entry skips this check.
            if ((old.episodes ?: 0) > 0 && newProg >= (old.episodes ?: 0) && newStatus == "watching") {
                finalStatus = "completed"
            }
            
            list[index] = old.copy(
                status = finalStatus,
                progressEpisode = newProg,
                customTags = customTags ?: old.customTags,
                updatedAt = now
            )
        } else if (anime != null) {
            list.add(0, WatchlistItem(
                animeId = anime.id,
                title = anime.title,
                cover = anime.cover,
                banner = anime.banner,
                score = anime.score,
                genres = anime.genres,
                episodes = anime.episodes ?: anime.nextEpisode,
                status = status ?: "plan_to_watch",
                progressEpisode = progressEpisode ?: 0,
                releaseYear = anime.displayYear.takeIf { it.isNotBlank() },
                customTags = customTags ?: emptyList(),
                addedAt = now,
                updatedAt = now
            ))
        }
        saveWatchlist(list)
    }

    /**
     * Adds one to the stored progress and returns the new value. When the anime is not in the
     * watchlist it returns 0 and writes nothing. plan_to_watch moves to watching, and with 12
     * stored episodes, progress 11 becomes 12 and the status becomes completed. A null or zero
     * stored count never completes the entry.
     */
    fun incrementWatchlistProgress(animeId: Int): Int {
        val list = getWatchlist().toMutableList()
        val index = list.indexOfFirst { it.animeId == animeId }
        if (index >= 0) {
            val old = list[index]
            val newProg = old.progressEpisode + 1
            var newStatus = if (old.status == "plan_to_watch") "watching" else old.status
            if ((old.episodes ?: 0) > 0 && newProg >= (old.episodes ?: 0)) {
                newStatus = "completed"
            }
            list[index] = old.copy(
                progressEpisode = newProg,
                status = newStatus,
                updatedAt = System.currentTimeMillis()
            )
            saveWatchlist(list)
            return newProg
        }
        return 0
    }

    /**
     * Filters out every entry with that id and saves the result, even when nothing matched.
     */
    fun removeFromWatchlist(animeId: Int) {
        val list = getWatchlist().filter { it.animeId != animeId }
        saveWatchlist(list)
    }

    /**
     * Builds the item positionally, so the argument order has to follow the WatchlistItem
     * constructor; the last two values are addedAt and updatedAt, both set to now. An existing
     * entry is replaced where it stands, keeping its place in the list but taking the new addedAt.
     * A new entry goes to the front.
     */
    fun addToWatchlistFromCloud(
        animeId: Int,
        title: String,
        cover: String,
        banner: String?,
        score: Int?,
        genres: List<String>,
        episodes: Int?,
        status: String,
        progressEpisode: Int,
        releaseYear: String?,
        customTags: List<String>
    ) {
        val list = getWatchlist().toMutableList()
        val index = list.indexOfFirst { it.animeId == animeId }
        val now = System.currentTimeMillis()
        val newItem = WatchlistItem(
            animeId, title, cover, banner, score, genres, episodes, status,
            progressEpisode, releaseYear, customTags, now, now
        )
        if (index >= 0) {
            list[index] = newItem
        } else {
            list.add(0, newItem)
        }
        saveWatchlist(list)
    }

    /**
     * Public, so callers can write a whole list directly. Nullable fields are written as JSON
     * null, which getWatchlist strips through withoutNulls. The field names here must stay in step
     * with those read in getWatchlist. List order is kept as given, and because the mutators
     * insert at index 0, the newest additions come first.
     */
    fun saveWatchlist(list: List<WatchlistItem>) {
        val array = JSONArray()
        for (item in list) {
            val obj = JSONObject()
            obj.put("animeId", item.animeId)
            obj.put("title", item.title)
            obj.put("cover", item.cover)
            obj.put("banner", item.banner ?: JSONObject.NULL)
            obj.put("score", item.score ?: JSONObject.NULL)
            obj.put("genres", JSONArray(item.genres))
            obj.put("episodes", item.episodes ?: JSONObject.NULL)
            obj.put("status", item.status)
            obj.put("progressEpisode", item.progressEpisode)
            obj.put("releaseYear", item.releaseYear ?: JSONObject.NULL)
            obj.put("customTags", JSONArray(item.customTags))
            obj.put("addedAt", item.addedAt)
            obj.put("updatedAt", item.updatedAt)
            array.put(obj)
        }
        prefs.edit().putString(KEY_WATCHLIST, array.toString()).apply()
    }

    // --- Watch History Methods ---

    fun getHistory(): List<WatchHistoryItem> {
        // Follows the same loading rules as getWatchlist: no key gives an empty list, and any
        // entry missing animeId, title, cover or lastEpisode makes the whole read return empty.
        // positionMs and durationMs default to 0.
        val json = prefs.getString(KEY_HISTORY, null) ?: return emptyList()
        return try {
            val array = JSONArray(json)
            val list = mutableListOf<WatchHistoryItem>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i).withoutNulls()
                list.add(
                    WatchHistoryItem(
                        animeId = obj.getInt("animeId"),
                        title = obj.getString("title"),
                        cover = obj.getString("cover"),
                        banner = obj.optString("banner").takeIf { it.isNotBlank() },
                        lastEpisode = obj.getInt("lastEpisode"),
                        totalEpisodes = if (obj.isNull("totalEpisodes")) null else obj.getInt("totalEpisodes"),
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                        positionMs = obj.optLong("positionMs", 0L),
                        durationMs = obj.optLong("durationMs", 0L)
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Returns the first match. recordProgress moves an entry to the front, so after recording this
     * is the latest entry for that anime.
     */
    fun getHistoryItem(animeId: Int): WatchHistoryItem? {
        return getHistory().firstOrNull { it.animeId == animeId }
    }

    /**
     * Moves the anime's entry to the front with the given episode, caps the list at 30, stores the
     * per-episode position and then updates the watchlist. A call with positionMs 0 keeps the
     * resume point: the entry takes the position already saved for that episode. For example,
     * position 0 with a stored pos_21_5 of 83000 records 83000 for anime 21, episode 5.
     */
    fun recordProgress(anime: Anime, episode: Int, positionMs: Long = 0L, durationMs: Long = 0L) {
        val list = getHistory().toMutableList()
        val index = list.indexOfFirst { it.animeId == anime.id }
        val finalPos = if (positionMs > 0L) positionMs else {
            getEpisodePosition(anime.id, episode)
        }
        
        // Remove existing entry if found
        if (index >= 0) {
            // Removing the old entry before inserting keeps at most one history entry per anime
            // id.
            list.removeAt(index)
        }
        
        // Insert head
        list.add(
            0,
            WatchHistoryItem(
                animeId = anime.id,
                title = anime.title,
                cover = anime.cover,
                banner = anime.banner,
                lastEpisode = episode,
                totalEpisodes = anime.episodes ?: anime.nextEpisode,
                timestamp = System.currentTimeMillis(),
                positionMs = finalPos,
                durationMs = durationMs
            )
        )
        
        // Trim list to max 30
        val trimmed = list.take(30)
        
        // Serialize and save
        val array = JSONArray()
        // Only the first 30 items are written, so the oldest entry drops off once a 31st anime is
        // recorded. An anime already in the list never pushes anything out, because its old entry
        // was removed first.
        for (item in trimmed) {
            val obj = JSONObject()
            obj.put("animeId", item.animeId)
            obj.put("title", item.title)
            obj.put("cover", item.cover)
            obj.put("banner", item.banner ?: JSONObject.NULL)
            obj.put("lastEpisode", item.lastEpisode)
            obj.put("totalEpisodes", item.totalEpisodes ?: JSONObject.NULL)
            obj.put("timestamp", item.timestamp)
            obj.put("positionMs", item.positionMs)
            obj.put("durationMs", item.durationMs)
            array.put(obj)
        }
        prefs.edit().putString(KEY_HISTORY, array.toString()).apply()
        
        // Also record granular episode position and update watchlist progress
        if (positionMs > 0L) {
            // This runs only for a real position, so the value read back through
            // getEpisodePosition above is never written again.
            saveEpisodePosition(anime.id, episode, positionMs, durationMs)
        }
        // Runs after the history write. It changes the watchlist only if the anime is already on
        // it, and it passes the same episode total that was stored in history.
        updateWatchlistProgress(anime.id, episode, anime.episodes ?: anime.nextEpisode)
    }

    /**
     * The key is pos_<animeId>_<episode>, so anime 21, episode 5 reads pos_21_5. Returns 0 when
     * nothing was stored, which recordProgress treats as no resume point.
     */
    fun getEpisodePosition(animeId: Int, episode: Int): Long {
        return prefs.getLong("pos_${animeId}_$episode", 0L)
    }

    /**
     * Zero or negative positions are ignored, so a stored resume point is never overwritten with
     * 0. The duration goes to a matching dur_ key.
     */
    fun saveEpisodePosition(animeId: Int, episode: Int, positionMs: Long, durationMs: Long) {
        if (positionMs <= 0L) return
        prefs.edit()
            .putLong("pos_${animeId}_$episode", positionMs)
            .putLong("dur_${animeId}_$episode", durationMs)
            .apply()
    }

    /**
     * Rewrites the history without that anime, using the same field layout as recordProgress so
     * getHistory can read the result.
     */
    fun removeHistory(animeId: Int) {
        val list = getHistory().filter { it.animeId != animeId }
        val array = JSONArray()
        for (item in list) {
            val obj = JSONObject()
            obj.put("animeId", item.animeId)
            obj.put("title", item.title)
            obj.put("cover", item.cover)
            obj.put("banner", item.banner ?: JSONObject.NULL)
            obj.put("lastEpisode", item.lastEpisode)
            obj.put("totalEpisodes", item.totalEpisodes ?: JSONObject.NULL)
            obj.put("timestamp", item.timestamp)
            obj.put("positionMs", item.positionMs)
            obj.put("durationMs", item.durationMs)
            array.put(obj)
        }
        prefs.edit().putString(KEY_HISTORY, array.toString()).apply()
    }

    /**
     * Merges one entry from cloud data. Unlike recordProgress, an existing entry is replaced where
     * it stands instead of moving to the front, the written list is not cut to 30, and the
     * watchlist is not updated. The timestamp is the local time of the merge, not a value from the
     * cloud.
     */
    fun addToHistoryFromCloud(
        animeId: Int,
        title: String,
        cover: String,
        banner: String?,
        lastEpisode: Int,
        totalEpisodes: Int?,
        positionMs: Long,
        durationMs: Long
    ) {
        val list = getHistory().toMutableList()
        val index = list.indexOfFirst { it.animeId == animeId }
        val newItem = WatchHistoryItem(
            animeId, title, cover, banner, lastEpisode, totalEpisodes,
            System.currentTimeMillis(), positionMs, durationMs
        )
        if (index >= 0) {
            list[index] = newItem
        } else {
            list.add(0, newItem)
        }
        
        val array = JSONArray()
        for (item in list) {
            val obj = JSONObject()
            obj.put("animeId", item.animeId)
            obj.put("title", item.title)
            obj.put("cover", item.cover)
            obj.put("banner", item.banner ?: JSONObject.NULL)
            obj.put("lastEpisode", item.lastEpisode)
            obj.put("totalEpisodes", item.totalEpisodes ?: JSONObject.NULL)
            obj.put("timestamp", item.timestamp)
            obj.put("positionMs", item.positionMs)
            obj.put("durationMs", item.durationMs)
            array.put(obj)
        }
        prefs.edit().putString(KEY_HISTORY, array.toString()).apply()
        
        // Copies a positive cloud position into the per-episode keys, so getEpisodePosition can
        // resume from it.
        if (positionMs > 0L) {
            saveEpisodePosition(animeId, lastEpisode, positionMs, durationMs)
        }
    }

    // --- Manga Bookmarks ---

    fun getMangaBookmarks(): List<MangaBookmarkItem> {
        // Reads bookmarks of all three kinds, SERIES, CHAPTER and PAGE, from one array, dropping
        // duplicates as they load.
        val json = prefs.getString(KEY_MANGA_BOOKMARKS, null) ?: return emptyList()
        return try {
            val array = JSONArray(json)
            val list = mutableListOf<MangaBookmarkItem>()
            val seen = mutableSetOf<String>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i).withoutNulls()
                val id = obj.getString("mangaId")
                // An unknown or missing bookmarkType name is read as SERIES instead of failing the
                // whole read.
                val bookmarkType = obj.optString("bookmarkType", MangaBookmarkType.SERIES.name).let {
                    runCatching { MangaBookmarkType.valueOf(it) }.getOrDefault(MangaBookmarkType.SERIES)
                }
                val chapterId = obj.optString("chapterId").takeIf { it.isNotBlank() }
                val chapterNumber = obj.optString("chapterNumber").takeIf { it.isNotBlank() }
                val pageIndex = obj.optInt("pageIndex", 0)
                val pageCount = obj.optInt("pageCount", 0)
                // The duplicate key joins the type, the manga id, the chapter id (else the chapter
                // number, else empty) and the page. For example, CHAPTER:abc:ch-5:0. When two
                // entries share a key, only the first is kept, and since writers insert at index
                // 0, that is the newer one.
                val uniqueKey = "$bookmarkType:$id:${chapterId ?: chapterNumber ?: ""}:$pageIndex"
                // Entries with a blank mangaId are skipped.
                if (id.isNotBlank() && uniqueKey !in seen) {
                    seen += uniqueKey
                    list.add(
                        MangaBookmarkItem(
                            mangaId = id,
                            title = obj.getString("title"),
                            poster = obj.optString("poster").takeIf { it.isNotBlank() },
                            type = obj.optString("type", "Manga"),
                            bookmarkType = bookmarkType,
                            chapterId = chapterId,
                            chapterNumber = chapterNumber,
                            pageIndex = pageIndex,
                            pageCount = pageCount,
                            latestChapter = obj.optString("latestChapter").takeIf { it.isNotBlank() },
                            updatedAt = obj.optLong("updatedAt", System.currentTimeMillis())
                        )
                    )
                }
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * True only for a SERIES bookmark whose stored id equals mangaId as given, or equals it after
     * both pass through MangaRepository.cleanWeebId. An id saved in one form is therefore found
     * from another form whenever cleanWeebId maps both to the same value.
     */
    fun isMangaBookmarked(mangaId: String): Boolean {
        val cleanId = MangaRepository.cleanWeebId(mangaId)
        return getMangaBookmarks().any {
            it.bookmarkType == MangaBookmarkType.SERIES &&
                (it.mangaId == mangaId || MangaRepository.cleanWeebId(it.mangaId) == cleanId)
        }
    }

    /**
     * Matches a CHAPTER bookmark of the same manga by chapterId or by chapterNumber. A blank value
     * is never used for matching, so when both are blank the result is false.
     */
    fun isChapterBookmarked(mangaId: String, chapterId: String?, chapterNumber: String? = null): Boolean {
        val cleanId = MangaRepository.cleanWeebId(mangaId)
        return getMangaBookmarks().any {
            it.bookmarkType == MangaBookmarkType.CHAPTER &&
                (it.mangaId == mangaId || MangaRepository.cleanWeebId(it.mangaId) == cleanId) &&
                ((!chapterId.isNullOrBlank() && it.chapterId == chapterId) ||
                    (!chapterNumber.isNullOrBlank() && it.chapterNumber == chapterNumber))
        }
    }

    /**
     * Requires a non-blank chapterId. Page bookmarks match on chapter id and page index only,
     * never on chapter number.
     */
    fun isPageBookmarked(mangaId: String, chapterId: String?, pageIndex: Int): Boolean {
        val cleanId = MangaRepository.cleanWeebId(mangaId)
        return getMangaBookmarks().any {
            it.bookmarkType == MangaBookmarkType.PAGE &&
                (it.mangaId == mangaId || MangaRepository.cleanWeebId(it.mangaId) == cleanId) &&
                !chapterId.isNullOrBlank() && it.chapterId == chapterId && it.pageIndex == pageIndex
        }
    }

    /**
     * Returns true when a bookmark was added and false when a matching one was removed. The
     * same-manga test is wider than in the is...Bookmarked checks: it also accepts a stored
     * bookmark whose title equals title ignoring case. It compares cleaned ids only when the
     * cleaned id is non-blank.
     */
    fun toggleMangaBookmark(
        mangaId: String,
        title: String,
        poster: String? = null,
        type: String? = "Manga",
        latestChapter: String? = null,
        bookmarkType: MangaBookmarkType = MangaBookmarkType.SERIES,
        chapterId: String? = null,
        chapterNumber: String? = null,
        pageIndex: Int = 0,
        pageCount: Int = 0
    ): Boolean {
        val list = getMangaBookmarks().toMutableList()
        val cleanId = MangaRepository.cleanWeebId(mangaId)
        val index = list.indexOfFirst {
            val sameMangaLegacySeries = it.mangaId == mangaId ||
                (it.title.isNotBlank() && it.title.equals(title, ignoreCase = true)) ||
                (cleanId.isNotBlank() && MangaRepository.cleanWeebId(it.mangaId) == cleanId)
            sameMangaLegacySeries &&
                it.bookmarkType == bookmarkType &&
                when (bookmarkType) {
                    MangaBookmarkType.SERIES -> true
                    MangaBookmarkType.CHAPTER -> (!chapterId.isNullOrBlank() && it.chapterId == chapterId) ||
                        (!chapterNumber.isNullOrBlank() && it.chapterNumber == chapterNumber)
                    // The PAGE case compares chapterId with plain equality, so two null chapter
                    // ids count as the same chapter here.
                    MangaBookmarkType.PAGE -> it.chapterId == chapterId && it.pageIndex == pageIndex
                }
        }
        val isNowBookmarked = if (index >= 0) {
            list.removeAt(index)
            false
        } else {
            // A new bookmark goes to the front with the current time, and a null type is stored as
            // Manga.
            list.add(
                0,
                MangaBookmarkItem(
                    mangaId = mangaId,
                    title = title,
                    poster = poster,
                    type = type ?: "Manga",
                    bookmarkType = bookmarkType,
                    chapterId = chapterId,
                    chapterNumber = chapterNumber,
                    pageIndex = pageIndex,
                    pageCount = pageCount,
                    latestChapter = latestChapter,
                    updatedAt = System.currentTimeMillis()
                )
            )
            true
        }
        saveMangaBookmarks(list)
        return isNowBookmarked
    }

    /**
     * Removes bookmarks of one manga, matched by raw or cleaned id. Each null argument widens the
     * match: bookmarkType null removes every kind for that manga, chapterId null matches any
     * chapter, and pageIndex null matches any page. For example, PAGE with chapter c1 and
     * pageIndex null removes all page bookmarks in c1 and leaves the CHAPTER and SERIES ones.
     */
    fun removeMangaBookmark(
        mangaId: String,
        bookmarkType: MangaBookmarkType? = null,
        chapterId: String? = null,
        pageIndex: Int? = null
    ) {
        val cleanId = MangaRepository.cleanWeebId(mangaId)
        val list = getMangaBookmarks().filterNot {
            val sameManga = it.mangaId == mangaId || MangaRepository.cleanWeebId(it.mangaId) == cleanId
            if (!sameManga) return@filterNot false
            if (bookmarkType == null) return@filterNot true
            if (it.bookmarkType != bookmarkType) return@filterNot false
            when (bookmarkType) {
                MangaBookmarkType.SERIES -> true
                MangaBookmarkType.CHAPTER -> chapterId == null || it.chapterId == chapterId
                MangaBookmarkType.PAGE -> (chapterId == null || it.chapterId == chapterId) &&
                    (pageIndex == null || it.pageIndex == pageIndex)
            }
        }
        saveMangaBookmarks(list)
    }

    /**
     * The field names here must match getMangaBookmarks. bookmarkType is stored by enum name, so
     * renaming an enum constant makes entries saved under the old name load as SERIES.
     */
    private fun saveMangaBookmarks(list: List<MangaBookmarkItem>) {
        val array = JSONArray()
        for (item in list) {
            val obj = JSONObject()
            obj.put("mangaId", item.mangaId)
            obj.put("title", item.title)
            obj.put("poster", item.poster ?: JSONObject.NULL)
            obj.put("type", item.type ?: "Manga")
            obj.put("bookmarkType", item.bookmarkType.name)
            obj.put("chapterId", item.chapterId ?: JSONObject.NULL)
            obj.put("chapterNumber", item.chapterNumber ?: JSONObject.NULL)
            obj.put("pageIndex", item.pageIndex)
            obj.put("pageCount", item.pageCount)
            obj.put("latestChapter", item.latestChapter ?: JSONObject.NULL)
            obj.put("updatedAt", item.updatedAt)
            array.put(obj)
        }
        prefs.edit().putString(KEY_MANGA_BOOKMARKS, array.toString()).apply()
    }

    // --- Manga Read History ---

    fun getMangaHistory(): List<MangaHistoryItem> {
        // Keeps one entry per manga. Both the raw id and its cleaned form go into seen, so a later
        // entry in either form is dropped and the first, newest entry wins. A missing chapterId or
        // chapterNumber reads as an empty string.
        val json = prefs.getString(KEY_MANGA_HISTORY, null) ?: return emptyList()
        return try {
            val array = JSONArray(json)
            val list = mutableListOf<MangaHistoryItem>()
            val seen = mutableSetOf<String>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i).withoutNulls()
                val id = obj.getString("mangaId")
                val cleanId = MangaRepository.cleanWeebId(id)
                if (id.isNotBlank() && id !in seen && cleanId !in seen) {
                    seen += id
                    seen += cleanId
                    list.add(
                        MangaHistoryItem(
                            mangaId = id,
                            title = obj.getString("title"),
                            poster = obj.optString("poster").takeIf { it.isNotBlank() },
                            type = obj.optString("type", "Manga"),
                            chapterId = obj.optString("chapterId", ""),
                            chapterNumber = obj.optString("chapterNumber", ""),
                            chapterTitle = obj.optString("chapterTitle").takeIf { it.isNotBlank() },
                            pageIndex = obj.optInt("pageIndex", 0),
                            pageCount = obj.optInt("pageCount", 0),
                            updatedAt = obj.optLong("updatedAt", System.currentTimeMillis())
                        )
                    )
                }
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Matches the raw id, or the cleaned id when that is non-blank. The first hit is the newest
     * entry, because getMangaHistory keeps list order.
     */
    fun getMangaHistoryItem(mangaId: String): MangaHistoryItem? {
        val cleanId = MangaRepository.cleanWeebId(mangaId)
        return getMangaHistory().firstOrNull {
            it.mangaId == mangaId || (cleanId.isNotBlank() && MangaRepository.cleanWeebId(it.mangaId) == cleanId)
        }
    }

    /**
     * Returns the saved page for a chapter, or 0 when none is known. Each lookup uses -1 as its
     * default, so a stored page 0 still counts as found. The keys are tried in this order: cleaned
     * manga id with cleaned chapter, then both raw, then cleaned manga id with raw chapter.
     * recordMangaProgress writes keys in these forms.
     */
    fun getMangaChapterPageProgress(mangaId: String, chapterId: String): Int {
        // Per-chapter page keys take precedence; the history entry is only a fallback.
        val cleanId = MangaRepository.cleanWeebId(mangaId)
        val cleanChapter = MangaRepository.cleanChapterId(chapterId)
        val exact = prefs.getInt("manga_page_${cleanId}_$cleanChapter", -1)
        if (exact >= 0) return exact
        val rawExact = prefs.getInt("manga_page_${mangaId}_$chapterId", -1)
        if (rawExact >= 0) return rawExact
        val legacy = prefs.getInt("manga_page_${cleanId}_$chapterId", -1)
        if (legacy >= 0) return legacy
        // The history entry holds only the last chapter read, so it helps only when chapterId is
        // that chapter, raw or cleaned. For any other chapter without a page key, the result is 0.
        val fallback = getMangaHistoryItem(mangaId)
        if (fallback != null &&
            (fallback.chapterId == chapterId || MangaRepository.cleanChapterId(fallback.chapterId) == cleanChapter)
        ) return fallback.pageIndex
        return 0
    }

    /**
     * Moves the manga's entry to the front with the new chapter and page, caps history at 30, and
     * writes the per-chapter page keys in the same edit. Empty arguments fall back to the existing
     * entry: a blank chapterId, chapterNumber or title, and a null poster, type or chapterTitle.
     */
    fun recordMangaProgress(
        mangaId: String,
        title: String,
        poster: String? = null,
        type: String? = "Manga",
        chapterId: String,
        chapterNumber: String,
        chapterTitle: String? = null,
        pageIndex: Int = 0,
        pageCount: Int = 0
    ) {
        val list = getMangaHistory().toMutableList()
        val rawCleanId = MangaRepository.cleanWeebId(mangaId)
        // cleanId falls back to the raw id when cleaning gives a blank result, and the new entry
        // is saved under cleanId.
        val cleanId = rawCleanId.ifBlank { mangaId }
        val cleanChapter = MangaRepository.cleanChapterId(chapterId)
        // An existing entry is matched by raw id, by cleanId, by title ignoring case, or by a
        // non-blank cleaned id, so a manga opened under another id form still replaces its single
        // history entry.
        val index = list.indexOfFirst {
            it.mangaId == mangaId ||
                it.mangaId == cleanId ||
                (it.title.isNotBlank() && it.title.equals(title, ignoreCase = true)) ||
                (rawCleanId.isNotBlank() && MangaRepository.cleanWeebId(it.mangaId) == rawCleanId)
        }
        // removeAt returns the old item, and that item supplies every fallback below.
        val existing = if (index >= 0) list.removeAt(index) else null
        val resolvedPoster = poster ?: existing?.poster
        val resolvedType = type ?: existing?.type ?: "Manga"
        val resolvedChapterId = chapterId.ifBlank { existing?.chapterId ?: "" }
        val resolvedCleanChapter = MangaRepository.cleanChapterId(resolvedChapterId)
        // With no chapter number given and none stored, the chapter number becomes 1.
        val resolvedChapterNumber = chapterNumber.ifBlank { existing?.chapterNumber ?: "1" }
        val resolvedChapterTitle = chapterTitle ?: existing?.chapterTitle
        // A negative pageIndex keeps the stored page when the chapter is unchanged.
        val sameChapter = existing != null && (
            existing.chapterId == resolvedChapterId ||
                MangaRepository.cleanChapterId(existing.chapterId) == resolvedCleanChapter ||
                existing.chapterNumber == resolvedChapterNumber
            )
        // sameChapter also holds when only the chapter numbers agree. Example: stored chapter c7
        // at page 14 of 20. A call for c7 with pageIndex -1 and pageCount 0 keeps 14 and 20, the
        // same call for c8 gives 0 and 0, and pageIndex 3 sets page 3 in both cases.
        val resolvedPageIndex = when {
            pageIndex >= 0 -> pageIndex
            sameChapter -> existing?.pageIndex ?: 0
            else -> 0
        }
        val resolvedPageCount = when {
            pageCount > 0 -> pageCount
            sameChapter -> existing?.pageCount ?: 0
            else -> 0
        }

        // The entry is saved under cleanId, not the id passed in. A blank title falls back to the
        // stored title, or to Manga.
        list.add(
            0,
            MangaHistoryItem(
                mangaId = cleanId,
                title = title.ifBlank { existing?.title ?: "Manga" },
                poster = resolvedPoster,
                type = resolvedType,
                chapterId = resolvedChapterId,
                chapterNumber = resolvedChapterNumber,
                chapterTitle = resolvedChapterTitle,
                pageIndex = resolvedPageIndex,
                pageCount = resolvedPageCount,
                updatedAt = System.currentTimeMillis()
            )
        )
        // Only the 30 newest entries are written. The history string and the four manga_page_ keys
        // go through one editor, so they are applied together. The keys cover the id and chapter
        // forms that getMangaChapterPageProgress reads, plus one keyed on cleanWeebId of cleanId.
        val trimmed = list.take(30)
        val array = JSONArray()
        for (item in trimmed) {
            val obj = JSONObject()
            obj.put("mangaId", item.mangaId)
            obj.put("title", item.title)
            obj.put("poster", item.poster ?: JSONObject.NULL)
            obj.put("type", item.type ?: "Manga")
            obj.put("chapterId", item.chapterId)
            obj.put("chapterNumber", item.chapterNumber)
            obj.put("chapterTitle", item.chapterTitle ?: JSONObject.NULL)
            obj.put("pageIndex", item.pageIndex)
            obj.put("pageCount", item.pageCount)
            obj.put("updatedAt", item.updatedAt)
            array.put(obj)
        }
        // Store the per-chapter page under both the raw and the cleaned ids.
        prefs.edit()
            .putString(KEY_MANGA_HISTORY, array.toString())
            .putInt("manga_page_${cleanId}_$resolvedChapterId", resolvedPageIndex)
            .putInt("manga_page_${cleanId}_$resolvedCleanChapter", resolvedPageIndex)
            .putInt("manga_page_${mangaId}_$chapterId", resolvedPageIndex)
            .putInt("manga_page_${MangaRepository.cleanWeebId(cleanId)}_$resolvedCleanChapter", resolvedPageIndex)
            .apply()
    }

    /**
     * Removes every entry for that manga, by raw id or non-blank cleaned id, and rewrites the rest
     * in the same layout as recordMangaProgress.
     */
    fun removeMangaHistory(mangaId: String) {
        val cleanId = MangaRepository.cleanWeebId(mangaId)
        val list = getMangaHistory().filterNot {
            it.mangaId == mangaId || (cleanId.isNotBlank() && MangaRepository.cleanWeebId(it.mangaId) == cleanId)
        }
        val array = JSONArray()
        for (item in list) {
            val obj = JSONObject()
            obj.put("mangaId", item.mangaId)
            obj.put("title", item.title)
            obj.put("poster", item.poster ?: JSONObject.NULL)
            obj.put("type", item.type ?: "Manga")
            obj.put("chapterId", item.chapterId)
            obj.put("chapterNumber", item.chapterNumber)
            obj.put("chapterTitle", item.chapterTitle ?: JSONObject.NULL)
            obj.put("pageIndex", item.pageIndex)
            obj.put("pageCount", item.pageCount)
            obj.put("updatedAt", item.updatedAt)
            array.put(obj)
        }
        prefs.edit().putString(KEY_MANGA_HISTORY, array.toString()).apply()
    }

    // --- Novel History Methods ---

    fun getNovelHistory(): List<NovelHistoryItem> {
        // Slugs are normalized on read. For example, a stored /book/my-novel/ becomes my-novel,
        // and a stored /chapter-3/ becomes chapter-3; each removePrefix or removeSuffix drops at
        // most one occurrence.
        val json = prefs.getString(KEY_NOVEL_HISTORY, null) ?: return emptyList()
        return try {
            val array = JSONArray(json)
            val list = mutableListOf<NovelHistoryItem>()
            val seen = mutableSetOf<String>()
            for (i in 0 until array.length()) {
                // withoutNulls is not applied here. recordNovelProgress writes only strings and
                // numbers, never JSON null.
                val obj = array.getJSONObject(i)
                val rawSlug = obj.optString("slug", "")
                val slug = rawSlug.trim().removePrefix("/book/").removePrefix("/").removeSuffix("/")
                val rawChapterSlug = obj.optString("lastChapterSlug", "")
                val chapterSlug = rawChapterSlug.trim().removePrefix("/").removeSuffix("/")
                val title = obj.optString("title", "").trim()
                // Entries missing a slug or a chapter slug are skipped. Of two entries with the
                // same normalized slug, only the first, newest one is kept.
                if (slug.isNotBlank() && chapterSlug.isNotBlank() && slug !in seen) {
                    seen += slug
                    // A blank title is rebuilt from the slug, so my-novel shows as my novel, and a
                    // blank chapter title shows the chapter slug.
                    list.add(
                        NovelHistoryItem(
                            slug = slug,
                            title = title.ifBlank { slug.replace("-", " ") },
                            cover = obj.optString("cover", ""),
                            lastChapterSlug = chapterSlug,
                            lastChapterTitle = obj.optString("lastChapterTitle", "").ifBlank { chapterSlug },
                            timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                        )
                    )
                }
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Compares against slugs already normalized by getNovelHistory, so the lookup must use the
     * form without /book/ and without surrounding slashes.
     */
    fun getNovelHistoryItem(slug: String): NovelHistoryItem? {
        return getNovelHistory().firstOrNull { it.slug == slug }
    }

    /**
     * Stores the slug and chapter slug exactly as given; normalization happens only when reading.
     * The existing entry is found by comparing slug with the normalized slugs from
     * getNovelHistory, and after removal the entry is re-added at the front.
     */
    fun recordNovelProgress(
        slug: String,
        title: String,
        cover: String = "",
        lastChapterSlug: String,
        lastChapterTitle: String
    ) {
        val list = getNovelHistory().toMutableList()
        val index = list.indexOfFirst { it.slug == slug }
        if (index >= 0) {
            list.removeAt(index)
        }
        list.add(
            0,
            NovelHistoryItem(
                slug = slug,
                title = title,
                cover = cover,
                lastChapterSlug = lastChapterSlug,
                lastChapterTitle = lastChapterTitle,
                timestamp = System.currentTimeMillis()
            )
        )
        val trimmed = list.take(30) // keep max 30 entries
        val array = JSONArray()
        for (item in trimmed) {
            val obj = JSONObject()
            obj.put("slug", item.slug)
            obj.put("title", item.title)
            obj.put("cover", item.cover)
            obj.put("lastChapterSlug", item.lastChapterSlug)
            obj.put("lastChapterTitle", item.lastChapterTitle)
            obj.put("timestamp", item.timestamp)
            array.put(obj)
        }
        prefs.edit().putString(KEY_NOVEL_HISTORY, array.toString()).apply()
    }

    /**
     * Rewrites the history without that slug. Like getNovelHistoryItem, it compares against the
     * normalized slug.
     */
    fun removeNovelHistory(slug: String) {
        val list = getNovelHistory().filter { it.slug != slug }
        val array = JSONArray()
        for (item in list) {
            val obj = JSONObject()
            obj.put("slug", item.slug)
            obj.put("title", item.title)
            obj.put("cover", item.cover)
            obj.put("lastChapterSlug", item.lastChapterSlug)
            obj.put("lastChapterTitle", item.lastChapterTitle)
            obj.put("timestamp", item.timestamp)
            array.put(obj)
        }
        prefs.edit().putString(KEY_NOVEL_HISTORY, array.toString()).apply()
    }

    // --- User Profile Methods (Local Storage) ---

    fun getUserProfile(): UserProfile {
        // No stored profile gives a default UserProfile, and so does any parse error.
        val json = prefs.getString(KEY_USER_PROFILE, null) ?: return UserProfile()
        return try {
            // withoutNulls makes the JSON nulls written by saveUserProfile read as missing. id,
            // email and the decoration ids come back null through takeIf, while a null role reads
            // as USER because of the optString default.
            val obj = JSONObject(json).withoutNulls()
            // roles comes from the stored array when present. Only when that key is absent does
            // isAdmin true give a list containing ADMIN. saveUserProfile always writes the array,
            // so after a save an empty roles list stays empty even if isAdmin is true. level and
            // both streak counts are raised to at least 1, so a stored 0 reads as 1.
            UserProfile(
                id = obj.optString("id").takeIf { it.isNotBlank() },
                email = obj.optString("email").takeIf { it.isNotBlank() },
                avatarUrl = obj.optString("avatarUrl", ""),
                bannerUrl = obj.optString("bannerUrl", ""),
                displayName = obj.optString("displayName", "Guest"),
                username = obj.optString("username", ""),
                bio = obj.optString("bio", ""),
                bioFont = obj.optString("bioFont", "default"),
                favoriteAnime = obj.optString("favoriteAnime", ""),
                otakuRank = obj.optString("otakuRank", "Genin"),
                isAdmin = obj.optBoolean("isAdmin", false),
                role = obj.optString("role", "USER").takeIf { it.isNotBlank() },
                roles = obj.optJSONArray("roles")?.let { roles ->
                    (0 until roles.length()).mapNotNull { roles.optString(it).takeIf(String::isNotBlank) }
                } ?: if (obj.optBoolean("isAdmin", false)) listOf("ADMIN") else emptyList(),
                customTag = obj.optString("customTag", "").takeIf { it.isNotBlank() },
                avatarDecorationId = obj.optString("avatarDecorationId", "").takeIf { it.isNotBlank() },
                avatarFrameId = obj.optString("avatarFrameId", "").takeIf { it.isNotBlank() },
                textEffectId = obj.optString("textEffectId", "").takeIf { it.isNotBlank() },
                profileEffectId = obj.optString("profileEffectId", "").takeIf { it.isNotBlank() },
                bannerThemeId = obj.optString("bannerThemeId", "").takeIf { it.isNotBlank() },
                nameplateId = obj.optString("nameplateId", "").takeIf { it.isNotBlank() },
                nameplateEmoji = obj.optString("nameplateEmoji", "").takeIf { it.isNotBlank() },
                exp = obj.optLong("exp", 0L),
                level = obj.optInt("level", 1).coerceAtLeast(1),
                streakCount = obj.optInt("streakCount", 1).coerceAtLeast(1),
                longestStreak = obj.optInt("longestStreak", 1).coerceAtLeast(1),
                lastActiveDate = obj.optString("lastActiveDate", "").takeIf { it.isNotBlank() },
                bannerEffectId = obj.optString("bannerEffectId", "none"),
                isWatchlistPrivate = obj.optBoolean("isWatchlistPrivate", false),
                isWatchHistoryPrivate = obj.optBoolean("isWatchHistoryPrivate", false),
                isMangaPrivate = obj.optBoolean("isMangaPrivate", false),
                isNovelPrivate = obj.optBoolean("isNovelPrivate", false)
            )
        } catch (e: Exception) {
            UserProfile()
        }
    }

    /**
     * Writes every field, and the key names must match getUserProfile. Nullable strings go out as
     * JSON null, which the reader strips.
     */
    fun saveUserProfile(profile: UserProfile) {
        val obj = JSONObject()
        obj.put("id", profile.id ?: JSONObject.NULL)
        obj.put("email", profile.email ?: JSONObject.NULL)
        obj.put("avatarUrl", profile.avatarUrl)
        obj.put("bannerUrl", profile.bannerUrl)
        obj.put("displayName", profile.displayName)
        obj.put("username", profile.username)
        obj.put("bio", profile.bio)
        obj.put("bioFont", profile.bioFont)
        obj.put("favoriteAnime", profile.favoriteAnime)
        obj.put("otakuRank", profile.otakuRank)
        obj.put("isAdmin", profile.isAdmin)
        obj.put("role", profile.role ?: JSONObject.NULL)
        obj.put("roles", JSONArray(profile.roles))
        obj.put("customTag", profile.customTag ?: JSONObject.NULL)
        obj.put("avatarDecorationId", profile.avatarDecorationId ?: JSONObject.NULL)
        obj.put("avatarFrameId", profile.avatarFrameId ?: JSONObject.NULL)
        obj.put("textEffectId", profile.textEffectId ?: JSONObject.NULL)
        obj.put("profileEffectId", profile.profileEffectId ?: JSONObject.NULL)
        obj.put("bannerThemeId", profile.bannerThemeId ?: JSONObject.NULL)
        obj.put("nameplateId", profile.nameplateId ?: JSONObject.NULL)
        obj.put("nameplateEmoji", profile.nameplateEmoji ?: JSONObject.NULL)
        obj.put("exp", profile.exp)
        obj.put("level", profile.level)
        obj.put("streakCount", profile.streakCount)
        obj.put("longestStreak", profile.longestStreak)
        obj.put("lastActiveDate", profile.lastActiveDate ?: JSONObject.NULL)
        obj.put("bannerEffectId", profile.bannerEffectId)
        obj.put("isWatchlistPrivate", profile.isWatchlistPrivate)
        obj.put("isWatchHistoryPrivate", profile.isWatchHistoryPrivate)
        obj.put("isMangaPrivate", profile.isMangaPrivate)
        obj.put("isNovelPrivate", profile.isNovelPrivate)
        prefs.edit().putString(KEY_USER_PROFILE, obj.toString()).apply()
    }

    // --- Theme Settings ---

    fun getThemeSettings(): ThemeSettings {
        // No stored value, or any parse error, gives default ThemeSettings.
        val json = prefs.getString(KEY_THEME_SETTINGS, null) ?: return ThemeSettings()
        return try {
            val obj = JSONObject(json)
            val themeStr = obj.optString("theme", AnimeTheme.GOJO_LIMITLESS.name)
            // A theme name that is not an AnimeTheme constant falls back to GOJO_LIMITLESS, and
            // the other settings still load.
            val animeTheme = try {
                AnimeTheme.valueOf(themeStr)
            } catch (e: Exception) {
                AnimeTheme.GOJO_LIMITLESS
            }
            // The stored key names differ from the property names (reducedMotion, powerSaving) and
            // must stay as saveThemeSettings writes them. The refresh rate defaults to 90 when
            // missing.
            ThemeSettings(
                theme = animeTheme,
                isReducedMotionEnabled = obj.optBoolean("reducedMotion", false),
                isPowerSavingEnabled = obj.optBoolean("powerSaving", false),
                preferredRefreshRate = obj.optInt("preferredRefreshRate", 90)
            )
        } catch (e: Exception) {
            ThemeSettings()
        }
    }

    fun saveThemeSettings(settings: ThemeSettings) {
        val obj = JSONObject()
        obj.put("theme", settings.theme.name)
        obj.put("reducedMotion", settings.isReducedMotionEnabled)
        obj.put("powerSaving", settings.isPowerSavingEnabled)
        obj.put("preferredRefreshRate", settings.preferredRefreshRate)
        prefs.edit().putString(KEY_THEME_SETTINGS, obj.toString()).apply()
    }

    // --- Preferred server ---
    fun getPreferredServerId(): String? = prefs.getString(KEY_PREFERRED_SERVER, null)
    
    /**
     * Stores the id as given. getPreferredServerId returns null until the first save.
     */
    fun savePreferredServerId(serverId: String) {
        prefs.edit().putString(KEY_PREFERRED_SERVER, serverId).apply()
    }

    // --- Playback Settings ---
    fun isAutoPlayNext(): Boolean = prefs.getBoolean(KEY_AUTO_PLAY_NEXT, true)
    /**
     * Both playback flags default to true until they are first set.
     */
    fun setAutoPlayNext(enabled: Boolean) = prefs.edit().putBoolean(KEY_AUTO_PLAY_NEXT, enabled).apply()

    fun isAutoSkipIntroOutro(): Boolean = prefs.getBoolean(KEY_AUTO_SKIP_INTRO_OUTRO, true)
    fun setAutoSkipIntroOutro(enabled: Boolean) = prefs.edit().putBoolean(KEY_AUTO_SKIP_INTRO_OUTRO, enabled).apply()

    // --- AniList, MAL & Sync Methods ---
    fun getAniListAccount(): com.ixnonex.aniverse.data.tracker.AniListAccount? {
        // Returns null when no account is stored or when userId, username or accessToken is
        // missing. An avatarUrl saved as an empty string comes back as null, and lastSyncedAt
        // defaults to 0.
        val json = prefs.getString(KEY_ANILIST_ACCOUNT, null) ?: return null
        return try {
            val obj = JSONObject(json)
            com.ixnonex.aniverse.data.tracker.AniListAccount(
                userId = obj.getInt("userId"),
                username = obj.getString("username"),
                avatarUrl = obj.optString("avatarUrl").takeIf { it.isNotBlank() },
                accessToken = obj.getString("accessToken"),
                lastSyncedAt = obj.optLong("lastSyncedAt", 0L)
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Passing null removes the key, so getAniListAccount returns null afterwards. A null avatarUrl
     * is written as an empty string, which the reader maps back to null.
     */
    fun saveAniListAccount(account: com.ixnonex.aniverse.data.tracker.AniListAccount?) {
        if (account == null) {
            prefs.edit().remove(KEY_ANILIST_ACCOUNT).apply()
            return
        }
        val obj = JSONObject()
        obj.put("userId", account.userId)
        obj.put("username", account.username)
        obj.put("avatarUrl", account.avatarUrl ?: "")
        obj.put("accessToken", account.accessToken)
        obj.put("lastSyncedAt", account.lastSyncedAt)
        prefs.edit().putString(KEY_ANILIST_ACCOUNT, obj.toString()).apply()
    }

    /**
     * Follows the AniList pattern. username and accessToken are required, an empty refreshToken or
     * avatarUrl reads as null, and expiresAt and lastSyncedAt default to 0.
     */
    fun getMalAccount(): com.ixnonex.aniverse.data.tracker.MalAccount? {
        val json = prefs.getString(KEY_MAL_ACCOUNT, null) ?: return null
        return try {
            val obj = JSONObject(json)
            com.ixnonex.aniverse.data.tracker.MalAccount(
                username = obj.getString("username"),
                avatarUrl = obj.optString("avatarUrl").takeIf { it.isNotBlank() },
                accessToken = obj.getString("accessToken"),
                refreshToken = obj.optString("refreshToken").takeIf { it.isNotBlank() },
                expiresAt = obj.optLong("expiresAt", 0L),
                lastSyncedAt = obj.optLong("lastSyncedAt", 0L)
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Passing null removes the stored account. Null optional strings are written as empty strings,
     * which getMalAccount maps back to null.
     */
    fun saveMalAccount(account: com.ixnonex.aniverse.data.tracker.MalAccount?) {
        if (account == null) {
            prefs.edit().remove(KEY_MAL_ACCOUNT).apply()
            return
        }
        val obj = JSONObject()
        obj.put("username", account.username)
        obj.put("avatarUrl", account.avatarUrl ?: "")
        obj.put("accessToken", account.accessToken)
        obj.put("refreshToken", account.refreshToken ?: "")
        obj.put("expiresAt", account.expiresAt)
        obj.put("lastSyncedAt", account.lastSyncedAt)
        prefs.edit().putString(KEY_MAL_ACCOUNT, obj.toString()).apply()
    }

    // --- Discord Methods ---
    fun getDiscordAccount(): com.ixnonex.aniverse.data.discord.DiscordAccount? {
        // Returns null when nothing is stored or when userId, username or accessToken is missing.
        // isRpcEnabled defaults to true.
        val json = prefs.getString(KEY_DISCORD_ACCOUNT, null) ?: return null
        return try {
            val obj = JSONObject(json)
            // A userToken that is empty, or equal to the accessToken, is read as null.
            com.ixnonex.aniverse.data.discord.DiscordAccount(
                userId = obj.getString("userId"),
                username = obj.getString("username"),
                globalName = obj.optString("globalName").takeIf { it.isNotBlank() },
                avatarUrl = obj.optString("avatarUrl").takeIf { it.isNotBlank() },
                accessToken = obj.getString("accessToken"),
                refreshToken = obj.optString("refreshToken").takeIf { it.isNotBlank() },
                userToken = obj.optString("userToken").takeIf { it.isNotBlank() && it != obj.optString("accessToken") },
                isRpcEnabled = obj.optBoolean("isRpcEnabled", true)
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Passing null removes the account. globalName, avatarUrl, refreshToken and userToken are
     * written as empty strings when null, and getDiscordAccount reads them back as null.
     */
    fun saveDiscordAccount(account: com.ixnonex.aniverse.data.discord.DiscordAccount?) {
        if (account == null) {
            prefs.edit().remove(KEY_DISCORD_ACCOUNT).apply()
            return
        }
        val obj = JSONObject()
        obj.put("userId", account.userId)
        obj.put("username", account.username)
        obj.put("globalName", account.globalName ?: "")
        obj.put("avatarUrl", account.avatarUrl ?: "")
        obj.put("accessToken", account.accessToken)
        obj.put("refreshToken", account.refreshToken ?: "")
        obj.put("userToken", account.userToken ?: "")
        obj.put("isRpcEnabled", account.isRpcEnabled)
        prefs.edit().putString(KEY_DISCORD_ACCOUNT, obj.toString()).apply()
    }

    /**
     * A saved id takes precedence; otherwise the current DiscordConfig.CLIENT_ID is returned.
     */
    fun getDiscordClientId(): String {
        return prefs.getString(KEY_DISCORD_CLIENT_ID, null) ?: com.ixnonex.aniverse.data.discord.DiscordConfig.CLIENT_ID
    }

    /**
     * Writes the preference and also assigns DiscordConfig.CLIENT_ID, so code that reads the
     * config field sees the new id in this process without going through this class.
     */
    fun saveDiscordClientId(clientId: String) {
        prefs.edit().putString(KEY_DISCORD_CLIENT_ID, clientId).apply()
        com.ixnonex.aniverse.data.discord.DiscordConfig.CLIENT_ID = clientId
    }

    fun getDiscordClientSecret(): String {
        return prefs.getString(KEY_DISCORD_CLIENT_SECRET, null) ?: com.ixnonex.aniverse.data.discord.DiscordConfig.CLIENT_SECRET
    }

    /**
     * Mirrors saveDiscordClientId: the value is stored and also assigned to
     * DiscordConfig.CLIENT_SECRET, which getDiscordClientSecret falls back to when nothing is
     * saved.
     */
    fun saveDiscordClientSecret(secret: String) {
        prefs.edit().putString(KEY_DISCORD_CLIENT_SECRET, secret).apply()
        com.ixnonex.aniverse.data.discord.DiscordConfig.CLIENT_SECRET = secret
    }

    /**
     * Defaults are auto sync on, sync on episode complete on, and last full sync 0. A parse error
     * gives the default settings.
     */
    fun getTrackerSettings(): com.ixnonex.aniverse.data.tracker.TrackerSettings {
        val json = prefs.getString(KEY_TRACKER_SETTINGS, null) ?: return com.ixnonex.aniverse.data.tracker.TrackerSettings()
        return try {
            val obj = JSONObject(json)
            com.ixnonex.aniverse.data.tracker.TrackerSettings(
                isAutoSyncEnabled = obj.optBoolean("isAutoSyncEnabled", true),
                syncOnEpisodeComplete = obj.optBoolean("syncOnEpisodeComplete", true),
                lastFullSyncTimestamp = obj.optLong("lastFullSyncTimestamp", 0L)
            )
        } catch (e: Exception) {
            com.ixnonex.aniverse.data.tracker.TrackerSettings()
        }
    }

    fun saveTrackerSettings(settings: com.ixnonex.aniverse.data.tracker.TrackerSettings) {
        val obj = JSONObject()
        obj.put("isAutoSyncEnabled", settings.isAutoSyncEnabled)
        obj.put("syncOnEpisodeComplete", settings.syncOnEpisodeComplete)
        obj.put("lastFullSyncTimestamp", settings.lastFullSyncTimestamp)
        prefs.edit().putString(KEY_TRACKER_SETTINGS, obj.toString()).apply()
    }

    /** Drops the fields stored as JSON null, so optString reads them as missing, not as "null". */
    private fun JSONObject.withoutNulls() = apply { keys().asSequence().toList().forEach { if (isNull(it)) remove(it) } }

    // --- Time Spent ---
    private fun getTimeSpentKey(userId: String?): String {
        // Trims the id, then sends null, blank, the text null and guest to one shared guest key.
        // Any other id gets its own key; for example, u42 with spaces around it maps to
        // key_time_spent_u42.
        val safeUid = userId?.trim()
        if (safeUid.isNullOrBlank() || safeUid == "null" || safeUid == "guest") return "key_time_spent_guest"
        return "key_time_spent_$safeUid"
    }

    fun getTimeSpentRecord(userId: String? = null): TimeSpentRecord {
        // Cleanup legacy global key
        if (prefs.contains(KEY_TIME_SPENT)) {
            // Runs on every read and deletes the unscoped KEY_TIME_SPENT entry whenever it exists,
            // so only the per-user keys remain.
            prefs.edit().remove(KEY_TIME_SPENT).apply()
        }

        val key = getTimeSpentKey(userId)
        // Every return path passes the record through checkAndReset, including the missing-key and
        // parse-error paths.
        val json = prefs.getString(key, null) ?: return TimeSpentRecord().checkAndReset()
        return try {
            val obj = JSONObject(json)
            // Missing period markers default to the current day and week strings from
            // TimeSpentRecord.
            val todayDate = obj.optString("todayDate", TimeSpentRecord.getTodayDateString())
            val currentWeek = obj.optString("currentWeek", TimeSpentRecord.getCurrentWeekString())
            
            // A missing stats object gives default ActivityTimeStats, and a missing counter reads
            // as 0 seconds.
            fun parseStats(field: String): ActivityTimeStats {
                val sObj = obj.optJSONObject(field) ?: return ActivityTimeStats()
                return ActivityTimeStats(
                    animeSeconds = sObj.optLong("animeSeconds", 0L),
                    mangaSeconds = sObj.optLong("mangaSeconds", 0L),
                    novelSeconds = sObj.optLong("novelSeconds", 0L),
                    appSeconds = sObj.optLong("appSeconds", 0L)
                )
            }
            
            TimeSpentRecord(
                todayDate = todayDate,
                daily = parseStats("daily"),
                currentWeek = currentWeek,
                weekly = parseStats("weekly"),
                allTime = parseStats("allTime")
            ).checkAndReset()
        } catch (e: Exception) {
            TimeSpentRecord().checkAndReset()
        }
    }

    /**
     * Writes the layout that getTimeSpentRecord reads: the two period markers and three nested
     * stats objects with the same counter names. The key comes from getTimeSpentKey, so a null id
     * and a guest id share one record.
     */
    fun saveTimeSpentRecord(record: TimeSpentRecord, userId: String? = null) {
        val obj = JSONObject()
        obj.put("todayDate", record.todayDate)
        obj.put("currentWeek", record.currentWeek)
        
        fun statsToJson(stats: ActivityTimeStats): JSONObject {
            return JSONObject().apply {
                put("animeSeconds", stats.animeSeconds)
                put("mangaSeconds", stats.mangaSeconds)
                put("novelSeconds", stats.novelSeconds)
                put("appSeconds", stats.appSeconds)
            }
        }
        
        obj.put("daily", statsToJson(record.daily))
        obj.put("weekly", statsToJson(record.weekly))
        obj.put("allTime", statsToJson(record.allTime))

        val key = getTimeSpentKey(userId)
        prefs.edit().putString(key, obj.toString()).apply()
    }

    /**
     * Removes only the record under that user's key; other users' records and the guest record
     * stay.
     */
    fun clearTimeSpentRecord(userId: String? = null) {
        val key = getTimeSpentKey(userId)
        prefs.edit().remove(key).apply()
    }

    // --- CinePlayer Customization ---
    fun getCinePlayerCustomization(): CinePlayerCustomizationSettings {
        // When nothing was saved, the null string is passed on to fromJson, which does the parsing
        // and supplies defaults.
        val json = prefs.getString(KEY_CINEPLAYER_CUSTOMIZATION, null)
        return CinePlayerCustomizationSettings.fromJson(json)
    }

    fun saveCinePlayerCustomization(settings: CinePlayerCustomizationSettings) {
        // The toJson output is stored as is and read back through fromJson in
        // getCinePlayerCustomization.
        prefs.edit().putString(KEY_CINEPLAYER_CUSTOMIZATION, settings.toJson()).apply()
    }

    // --- Dynamic Welcome Notification Config ---
    fun getWelcomeNotificationConfig(): WelcomeNotificationConfig {
        // Stored under an inline key, not a companion constant. No saved config, or a parse error,
        // gives the default WelcomeNotificationConfig, and each missing field falls back to the
        // text given below.
        val json = prefs.getString("key_welcome_notification_config", null) ?: return WelcomeNotificationConfig()
        return try {
            val obj = JSONObject(json)
            WelcomeNotificationConfig(
                title = obj.optString("title", "Welcome to Zenkai"),
                message = obj.optString("message", "Welcome to Zenkai\nWatch Read Explore\nHave a happy journey"),
                imageUrl = obj.optString("imageUrl", ""),
                actionLabel = obj.optString("actionLabel", "Claim +100 Starter EXP"),
                actionUrl = obj.optString("actionUrl", "zenkai://rewards/welcome")
            )
        } catch (e: Exception) {
            WelcomeNotificationConfig()
        }
    }

    /**
     * Any exception while building or storing the object is printed and not rethrown, so the
     * caller sees no failure and the previously saved config remains.
     */
    fun saveWelcomeNotificationConfig(config: WelcomeNotificationConfig) {
        try {
            val obj = JSONObject().apply {
                put("title", config.title)
                put("message", config.message)
                put("imageUrl", config.imageUrl)
                put("actionLabel", config.actionLabel)
                put("actionUrl", config.actionUrl)
            }
            prefs.edit().putString("key_welcome_notification_config", obj.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // --- Persisted Read & Deleted Notification Tracking (Cross-Restart) ---
    fun getReadNotificationIds(): Set<String> {
        // Returns an empty set when nothing was stored. Nothing in this class removes ids from
        // this set or from the claimed and deleted sets below.
        return prefs.getStringSet("key_read_notification_ids", emptySet()) ?: emptySet()
    }

    fun markNotificationReadLocal(id: String) {
        // The stored set is copied before adding, because a set returned by getStringSet must not
        // be modified, and writing a new set with putStringSet is what gets the change stored.
        // Adding an id that is already present leaves the set unchanged.
        val set = getReadNotificationIds().toMutableSet()
        set.add(id)
        prefs.edit().putStringSet("key_read_notification_ids", set).apply()
    }

    fun markAllNotificationsReadLocal(ids: List<String>) {
        val set = getReadNotificationIds().toMutableSet()
        // Adds all ids in one write. Duplicates collapse in the set, and an empty list writes back
        // the same set.
        set.addAll(ids)
        prefs.edit().putStringSet("key_read_notification_ids", set).apply()
    }

    fun getClaimedNotificationIds(): Set<String> {
        return prefs.getStringSet("key_claimed_notification_ids", emptySet()) ?: emptySet()
    }

    fun markNotificationClaimedLocal(id: String) {
        // Copied before adding for the same reason as in markNotificationReadLocal, and stored
        // under a separate key.
        val set = getClaimedNotificationIds().toMutableSet()
        set.add(id)
        prefs.edit().putStringSet("key_claimed_notification_ids", set).apply()
    }

    fun getDeletedNotificationIds(): Set<String> {
        return prefs.getStringSet("key_deleted_notification_ids", emptySet()) ?: emptySet()
    }

    fun deleteNotificationLocal(id: String) {
        // Same copy-then-write pattern; deleted ids go to their own key, apart from the read and
        // claimed ones.
        val set = getDeletedNotificationIds().toMutableSet()
        set.add(id)
        prefs.edit().putStringSet("key_deleted_notification_ids", set).apply()
    }
}
