/*
 * Every call goes through the lazily built client and, for tables, through table(name), which runs
 * one Postgrest request. Writes are built as JsonObject rows by the companion's row(), which
 * serializes a model and drops the columns the database fills in, and jsonOf(), which maps column
 * names to values. Many writes use the signed-in user's id from the auth session and fall back to
 * the id in the given UserProfile. Some higher-level calls chain simpler ones: sendDirectMessage
 * posts through sendCommunityMessage and then notify, and the library upserts of single items go
 * through the sync methods.
 */
package com.ixnonex.aniverse.data.supabase

import android.content.Context
import android.net.Uri
import com.ixnonex.aniverse.BuildConfig
import com.ixnonex.aniverse.data.Provider
import com.ixnonex.aniverse.data.UserProfile
import com.ixnonex.aniverse.data.WelcomeNotificationConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The cloud back end: auth, profiles, library, community, direct messages, notifications and
 * watch-together rooms on Supabase. Built as `SupabaseRepository()` on the shared
 * [SupabaseManager] client; a URL and key give a client of its own.
 *
 * Reads and Unit writes throw on failure (every caller catches); calls whose callers read a
 * Boolean, a nullable or a Result report failure through it.
 */
class SupabaseRepository(
    private val supabaseUrl: String = BuildConfig.SUPABASE_URL,
    private val supabaseKey: String = BuildConfig.SUPABASE_ANON_KEY,
) {
    /**
     * The default constructor reuses SupabaseManager.client, so all such repositories share one
     * auth session. Other settings get a new client. Being lazy, a blank URL only throws at the
     * first use of the client.
     */
    val client: SupabaseClient by lazy {
        if (supabaseUrl == BuildConfig.SUPABASE_URL && supabaseKey == BuildConfig.SUPABASE_ANON_KEY) SupabaseManager.client
        else SupabaseManager.create(supabaseUrl, supabaseKey)
    }

    /**
     * Reading client here is what triggers the lazy creation on the first table call.
     */
    private fun table(name: String) = client.postgrest[name]

    // ─── AUTH ────────────────────────────────────────────────────────────────

    /** The signed-in user; none without a reachable client. */
    private val currentUser get() = runCatching { client.auth.currentUserOrNull() }.getOrNull()
    /**
     * Re-read on each access: null when signed out or when the client can't be built.
     */
    val currentUserId: String? get() = currentUser?.id
    val currentUserEmail: String? get() = currentUser?.email
    /**
     * LoggedIn carries the id and e-mail that were current at the time of reading.
     */
    val authState: AuthState
        get() = currentUser?.let { AuthState.LoggedIn(it.id, it.email) } ?: AuthState.LoggedOut

    /** Waits for the stored session to load, then renews it. */
    suspend fun refreshSession() {
        // The wait lets a session saved on the device finish loading before the check, so a stored
        // session is not taken as absent.
        client.auth.awaitInitialization()
        if (client.auth.currentSessionOrNull() != null) client.auth.refreshCurrentSession()
    }

    /** The user id, or "" when the server keeps the session back (e-mail not confirmed yet). */
    suspend fun signInWithEmail(email: String, password: String): Result<String> = runCatching {
        client.auth.signInWith(Email) { this.email = email; this.password = password }
        currentUserId.orEmpty()
    }

    suspend fun signUpWithEmail(email: String, password: String, displayName: String): Result<String> = runCatching {
        client.auth.signUpWith(Email) {
            this.email = email
            this.password = password
            // display_name is sent in the sign-up metadata.
            data = buildJsonObject { put("display_name", displayName) }
        }
        // When sign-up opens no session, currentUserId is null and "" is returned.
        currentUserId.orEmpty()
    }

    suspend fun signInWithGoogleIdToken(idToken: String): Result<String> = runCatching {
        client.auth.signInWith(IDToken) { this.idToken = idToken; provider = Google }
        currentUserId.orEmpty()
    }

    /** OAuth in the browser; the session comes back on zenkai://login-callback. */
    suspend fun signInWithGoogle() {
        client.auth.signInWith(Google)
    }

    suspend fun signOut() {
        try {
            // A failed sign-out is only printed, so the caller carries on as if it had succeeded.
            client.auth.signOut()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ─── PROFILES ────────────────────────────────────────────────────────────

    suspend fun getProfile(userId: String): CloudProfile? =
        table("profiles").select { filter { eq("id", userId) } }.decodeSingleOrNull<CloudProfile>()

    /**
     * It runs the same query as getProfile and gives the whole row.
     */
    suspend fun getPublicProfile(userId: String): CloudProfile? = getProfile(userId)

    /**
     * Writes the given (non-null) fields to the user's row, creating it if missing. The AniList
     * and MAL accounts go to anilist_sync / mal_sync, where the profile reads them back.
     */
    suspend fun updateProfile(
        userId: String,
        displayName: String? = null,
        username: String? = null,
        bio: String? = null,
        bioFont: String? = null,
        avatarUrl: String? = null,
        bannerUrl: String? = null,
        favoriteAnime: String? = null,
        roles: List<String>? = null,
        exp: Long? = null,
        level: Int? = null,
        otakuRank: String? = null,
        customTag: String? = null,
        streakCount: Int? = null,
        longestStreak: Int? = null,
        lastActiveDate: String? = null,
        timeSpentAnime: Long? = null,
        timeSpentManga: Long? = null,
        timeSpentNovel: Long? = null,
        timeSpentApp: Long? = null,
        totalTimeSpent: Long? = null,
        weeklyTimeSpent: Long? = null,
        dailyTimeSpent: Long? = null,
        mangaHistoryJson: String? = null,
        novelHistoryJson: String? = null,
        mangaBookmarksJson: String? = null,
        isWatchlistPrivate: Boolean? = null,
        isWatchHistoryPrivate: Boolean? = null,
        isMangaPrivate: Boolean? = null,
        isNovelPrivate: Boolean? = null,
        anilistToken: String? = null,
        malToken: String? = null,
    ): Boolean = try {
        // filterValues drops the nulls, so only the fields that were passed are sent, and none can
        // be set to null here; updateProfile(id, bio = "hi") sends {"id": id, "bio": "hi"}.
        val columns = mapOf(
            "display_name" to displayName, "username" to username, "bio" to bio, "bio_font" to bioFont,
            "avatar_url" to avatarUrl, "banner_url" to bannerUrl, "favorite_anime" to favoriteAnime,
            "roles" to roles, "exp" to exp, "level" to level, "otaku_rank" to otakuRank, "custom_tag" to customTag,
            "streak_count" to streakCount, "longest_streak" to longestStreak, "last_active_date" to lastActiveDate,
            "time_spent_anime" to timeSpentAnime, "time_spent_manga" to timeSpentManga,
            "time_spent_novel" to timeSpentNovel, "time_spent_app" to timeSpentApp,
            "time_spent_total" to totalTimeSpent, "weekly_time_spent" to weeklyTimeSpent,
            "daily_time_spent" to dailyTimeSpent, "manga_history_json" to mangaHistoryJson,
            "novel_history_json" to novelHistoryJson, "manga_bookmarks_json" to mangaBookmarksJson,
            "is_watchlist_private" to isWatchlistPrivate, "is_history_private" to isWatchHistoryPrivate,
            "is_manga_private" to isMangaPrivate, "is_novel_private" to isNovelPrivate,
            "anilist_sync" to anilistToken, "mal_sync" to malToken,
        ).filterValues { it != null }
        // The upsert includes id, so a missing row is created; columns left out of the map are not
        // sent.
        table("profiles").upsert(jsonOf(mapOf("id" to userId) + columns))
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    /** Every slot is written, so a removed decoration is cleared. */
    suspend fun updateDecorations(
        userId: String,
        avatarDecorationId: String?,
        avatarFrameId: String?,
        textEffectId: String?,
        profileEffectId: String?,
        bannerThemeId: String?,
        nameplateId: String?,
        nameplateEmoji: String?,
        bannerEffectId: String?,
    ) {
        // Nulls are sent as JSON null, which clears a slot. This is an update, so nothing is
        // written when no row has this id.
        table("profiles").update(jsonOf(mapOf(
            "avatar_decoration" to avatarDecorationId, "avatar_frame" to avatarFrameId,
            "text_effect" to textEffectId, "profile_effect" to profileEffectId, "banner_theme" to bannerThemeId,
            "nameplate" to nameplateId, "nameplate_emoji" to nameplateEmoji, "banner_effect" to bannerEffectId,
        ))) { filter { eq("id", userId) } }
    }

    suspend fun updateUserActivity(userId: String, activity: String?, activityType: String?, targetId: String?, isOnline: Boolean = true) {
        // last_seen_at is an ISO-8601 instant string, unlike the epoch-millisecond numbers the
        // watch-party columns use.
        table("profiles").update(jsonOf(mapOf(
            "current_activity" to activity, "current_activity_type" to activityType,
            "current_activity_target_id" to targetId, "is_online" to isOnline,
            "last_seen_at" to Instant.now().toString(),
        ))) { filter { eq("id", userId) } }
    }

    suspend fun isUsernameAvailable(username: String, excludeUserId: String?): Boolean = try {
        // excludeUserId lets a user keep their own current name. Any failure returns false, so the
        // name is treated as taken.
        table("profiles").select {
            filter {
                eq("username", username)
                if (excludeUserId != null) neq("id", excludeUserId)
            }
        }.decodeList<CloudProfile>().isEmpty()
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    suspend fun searchUsers(query: String): List<CloudProfile> = table("profiles").select {
        // ilike with % on both sides is a case-insensitive substring match on either column; "nar"
        // matches "Naruto_fan".
        filter { or { ilike("username", "%$query%"); ilike("display_name", "%$query%") } }
        limit(30)
    }.decodeList()

    /**
     * The same query as searchUsers, decoded into AdminUserSearchResult rows.
     */
    suspend fun adminSearchUsers(query: String): List<AdminUserSearchResult> = table("profiles").select {
        filter { or { ilike("username", "%$query%"); ilike("display_name", "%$query%") } }
        limit(30)
    }.decodeList()

    suspend fun updateUserRolesAndAdmin(userId: String, isAdmin: Boolean, roles: List<String>): Boolean = try {
        // Both is_admin and roles are replaced together in one update.
        table("profiles").update(jsonOf(mapOf("is_admin" to isAdmin, "roles" to roles))) { filter { eq("id", userId) } }
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    suspend fun fetchActiveUsers(limit: Int): List<CloudProfile> = table("profiles").select {
        filter { eq("is_online", true) }
        order("last_seen_at", Order.DESCENDING)
        limit(limit.toLong())
    }.decodeList()

    /** timeframe "daily", "weekly", else all-time; period values are capped at the all-time total. */
    suspend fun fetchWatchTimeRankings(timeframe: String, limit: Int): List<CloudProfile> {
        // Any other timeframe value falls to the all-time column.
        val column = when (timeframe) {
            "daily" -> "daily_time_spent"
            "weekly" -> "weekly_time_spent"
            else -> "time_spent_total"
        }
        // The server picks the top rows by the raw column, and those rows are then re-sorted
        // locally with WatchTimeRankingComparator.
        return table("profiles").select {
            order(column, Order.DESCENDING)
            limit(limit.toLong())
        }.decodeList<CloudProfile>().sortedWith(WatchTimeRankingComparator(column))
    }

    // ─── MEDIA ───────────────────────────────────────────────────────────────

    /** Uploads to the public bucket ("avatars", "banners") and gives the public URL, or null. */
    suspend fun uploadMedia(userId: String, bucket: String, bytes: ByteArray, mimeType: String): String? = try {
        // The extension is the MIME subtype: "image/png" gives "<userId>/<millis>.png", and a type
        // with no "/" gives "jpg".
        val path = "$userId/${System.currentTimeMillis()}.${mimeType.substringAfter('/', "jpg")}"
        val files = client.storage.from(bucket)
        // upsert = true overwrites any file already at the same path.
        files.upload(path, bytes) { upsert = true; contentType = ContentType.parse(mimeType) }
        files.publicUrl(path)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    suspend fun uploadMedia(context: Context, userId: String, uri: Uri, bucket: String): String? {
        // Returns null when the stream can't be opened; an unknown MIME type is sent as
        // image/jpeg.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        return uploadMedia(userId, bucket, bytes, context.contentResolver.getType(uri) ?: "image/jpeg")
    }

    /** folder "avatar" / "banner" → bucket "avatars" / "banners". */
    suspend fun uploadImage(userId: String, bytes: ByteArray, mimeType: String, folder: String): Result<String> =
        uploadMedia(userId, "${folder}s", bytes, mimeType)?.let { Result.success(it) }
            ?: Result.failure(IllegalStateException("Upload failed"))

    // ─── LIBRARY ─────────────────────────────────────────────────────────────

    suspend fun fetchWatchlist(userId: String): List<CloudWatchlistItem> = table("watchlist").select {
        filter { eq("user_id", userId) }
        order("updated_at", Order.DESCENDING)
    }.decodeList()

    suspend fun syncWatchlist(userId: String, items: List<CloudWatchlistItem>) {
        // An empty list sends no request. Each row is forced to this userId, and onConflict keeps
        // one row per user and anime.
        if (items.isNotEmpty()) table("watchlist").upsert(items.map { row(it.copy(userId = userId)) }) { onConflict = "user_id,anime_id" }
    }

    /**
     * The result is Unit either way, because errors are only printed.
     */
    suspend fun upsertWatchlistItem(userId: String, item: CloudWatchlistItem) = try {
        syncWatchlist(userId, listOf(item))
    } catch (e: Exception) {
        e.printStackTrace()
    }

    suspend fun deleteWatchlistItem(userId: String, animeId: Int) = try {
        table("watchlist").delete { filter { eq("user_id", userId); eq("anime_id", animeId) } }
        // The explicit Unit makes both branches of the try Unit, so the request's result isn't
        // returned.
        Unit
    } catch (e: Exception) {
        e.printStackTrace()
    }

    suspend fun fetchWatchHistory(userId: String): List<CloudHistoryItem> = table("watch_history").select {
        filter { eq("user_id", userId) }
        order("watched_at", Order.DESCENDING)
    }.decodeList()

    suspend fun syncWatchHistory(userId: String, items: List<CloudHistoryItem>) {
        // Same rules as syncWatchlist: skipped when empty, userId forced, one row per user and
        // anime.
        if (items.isNotEmpty()) table("watch_history").upsert(items.map { row(it.copy(userId = userId)) }) { onConflict = "user_id,anime_id" }
    }

    suspend fun upsertWatchHistory(userId: String, item: CloudHistoryItem) = try {
        syncWatchHistory(userId, listOf(item))
    } catch (e: Exception) {
        e.printStackTrace()
    }

    // ─── COMMUNITY AND DIRECT MESSAGES ──────────────────────────────────────

    /** The latest 100 messages of a channel, oldest first. */
    suspend fun fetchCommunityMessages(channel: String): List<CommunityMessage> = table("community_messages").select {
        filter { eq("channel", channel) }
        // Newest first, so the limit keeps the latest 100. The reversal then orders them for
        // display; with 250 messages, messages 151 to 250 come back in ascending order.
        order("created_at", Order.DESCENDING)
        limit(100)
    }.decodeList<CommunityMessage>().reversed()

    /**
     * Posts as the signed-in user with the profile's badges; a reply or mention also notifies the
     * user it answers.
     */
    suspend fun sendCommunityMessage(
        channel: String,
        content: String,
        profile: UserProfile,
        replyToId: String? = null,
        replyToUsername: String? = null,
        replyToText: String? = null,
        replyToUserId: String? = null,
        isMention: Boolean = false,
    ): Result<Unit> = runCatching {
        // Without a session the profile's own id is used as the sender, and it may be "".
        val senderId = currentUserId ?: profile.id.orEmpty()
        // id, created_at and reactions are left out so the database fills them.
        table("community_messages").insert(row(CommunityMessage(
            userId = senderId, channel = channel, message = content,
            displayName = profile.displayName, username = profile.username, avatarUrl = profile.avatarUrl,
            role = profile.role, roles = profile.roles, customTag = profile.customTag,
            avatarDecoration = profile.avatarDecorationId, avatarFrame = profile.avatarFrameId,
            textEffect = profile.textEffectId, streakCount = profile.streakCount,
            replyToId = replyToId, replyToUsername = replyToUsername, replyToText = replyToText,
            replyToUserId = replyToUserId, isMention = isMention,
        ), "id", "created_at", "reactions"))
        // Only a reply to someone else in a non-DM channel notifies. DM channels skip this,
        // because sendDirectMessage sends its own "dm" notification.
        if (replyToUserId != null && replyToUserId != senderId && !channel.startsWith("dm_")) {
            notify(replyToUserId, if (isMention) "mention" else "reply", null, content, null, null, null, profile, channel, replyToId)
        }
    }

    /**
     * Sorting the pair makes both users get the same channel: ("b", "a") and ("a", "b") both give
     * "dm_a_b".
     */
    fun getDmChannelId(userId: String, partnerUserId: String): String =
        "dm_" + listOf(userId, partnerUserId).sorted().joinToString("_")

    suspend fun loadDirectMessages(channel: String): List<CommunityMessage> = fetchCommunityMessages(channel)

    /** A DM is a message in the pair's dm_ channel, plus a "dm" notification for the receiver. */
    suspend fun sendDirectMessage(
        receiverId: String,
        text: String,
        replyToId: String? = null,
        replyToUsername: String? = null,
        replyToText: String? = null,
        senderProfile: UserProfile,
    ): Result<Unit> = runCatching {
        val channel = getDmChannelId(currentUserId ?: senderProfile.id.orEmpty(), receiverId)
        // No replyToUserId is passed, so no reply notification is sent, and getOrThrow stops the
        // DM notification when posting fails.
        sendCommunityMessage(channel, text, senderProfile, replyToId, replyToUsername, replyToText).getOrThrow()
        notify(receiverId, "dm", null, text, null, null, null, senderProfile, channel, replyToId)
    }

    /** Partners of the user's DM channels, most recent first. */
    suspend fun fetchRecentDmPartners(userId: String): List<CloudProfile> {
        // Every page of 200 is read, so one busy channel can't push the other partners out.
        val messages = mutableListOf<CommunityMessage>()
        do {
            // Only the channel column is fetched, which is all the partner extraction needs.
            val page = table("community_messages").select(Columns.list("channel")) {
                // The pattern matches any channel containing the user's id.
                filter { like("channel", "dm_%$userId%") }
                order("created_at", Order.DESCENDING)
                // range is inclusive, so the pages are 0..199, then 200..399, and so on. A page
                // shorter than 200 ends the loop.
                range(messages.size.toLong(), messages.size + 199L)
            }.decodeList<CommunityMessage>()
            messages += page
        } while (page.size == 200)
        val partnerIds = messages.map { msg ->
            val pair = msg.channel.removePrefix("dm_")
            // For "dm_a_b", user "a" strips the "a_" prefix to get "b", and user "b" strips the
            // "_b" suffix to get "a".
            if (pair.startsWith("${userId}_")) pair.removePrefix("${userId}_") else pair.removeSuffix("_$userId")
        }.distinct()
        // Partners with no entry in the returned map are dropped, and distinct() keeps the first,
        // most recent, order.
        val profiles = getProfilesByIds(partnerIds)
        return partnerIds.mapNotNull { profiles[it] }
    }

    suspend fun editCommunityMessage(messageId: String, newText: String): Result<Unit> = runCatching {
        // The explicit Unit makes the Result's value Unit rather than the request's result.
        table("community_messages").update(jsonOf(mapOf("message" to newText))) { filter { eq("id", messageId) } }
        Unit
    }

    suspend fun deleteCommunityMessage(messageId: String): Result<Unit> = runCatching {
        table("community_messages").delete { filter { eq("id", messageId) } }
        Unit
    }

    /** Adds the user's reaction, or takes it back when already given. */
    suspend fun toggleCommunityReaction(messageId: String, emoji: String) {
        // Does nothing when no one is signed in.
        val userId = currentUserId ?: return
        val reactions = table("community_reactions")
        // One select decides whether the next request deletes the reaction or inserts it, so a
        // toggle costs two requests.
        val given = reactions.select {
            filter { eq("message_id", messageId); eq("user_id", userId); eq("emoji", emoji) }
        }.decodeList<UserReactionItem>().isNotEmpty()
        if (given) reactions.delete { filter { eq("message_id", messageId); eq("user_id", userId); eq("emoji", emoji) } }
        else reactions.insert(jsonOf(mapOf("message_id" to messageId, "user_id" to userId, "emoji" to emoji)))
    }

    /** message id → emojis the signed-in user gave it. */
    suspend fun fetchUserReactions(messageIds: List<String>): Map<String, Set<String>> {
        // Empty when signed out. The emojis are grouped per message, so rows (m1, 👍) and (m1, ❤)
        // give {m1: {👍, ❤}}.
        val userId = currentUserId ?: return emptyMap()
        return table("community_reactions").select {
            filter { eq("user_id", userId); isIn("message_id", messageIds) }
        }.decodeList<UserReactionItem>().groupBy({ it.messageId }, { it.emoji }).mapValues { it.value.toSet() }
    }

    // ─── NOTIFICATIONS ───────────────────────────────────────────────────────

    /** The user's notifications and the broadcasts (user_id null), newest first. */
    suspend fun fetchNotifications(userId: String?): List<AppNotification> = table("notifications").select {
        filter {
            // exact(..., null) filters on IS NULL, so a signed-out or blank user sees only
            // broadcasts.
            if (userId.isNullOrBlank()) exact("user_id", null)
            else or { eq("user_id", userId); exact("user_id", null) }
        }
        order("created_at", Order.DESCENDING)
        limit(100)
    }.decodeList()

    suspend fun markNotificationAsRead(id: String) {
        table("notifications").update(jsonOf(mapOf("is_read" to true))) { filter { eq("id", id) } }
    }

    suspend fun markAllNotificationsAsRead(userId: String) {
        // Only rows addressed to this user are marked; broadcasts with a null user_id stay unread.
        table("notifications").update(jsonOf(mapOf("is_read" to true))) { filter { eq("user_id", userId) } }
    }

    suspend fun markNotificationClaimed(id: String) {
        // Claiming also marks the notification read.
        table("notifications").update(jsonOf(mapOf("is_claimed" to true, "is_read" to true))) { filter { eq("id", id) } }
    }

    suspend fun deleteNotification(id: String) {
        table("notifications").delete { filter { eq("id", id) } }
    }

    suspend fun sendAdminBroadcast(
        title: String, message: String, type: String, imageUrl: String?, actionUrl: String?, actionLabel: String?,
        senderProfile: UserProfile,
    ): Result<Unit> = runCatching {
        // A null userId makes the row a broadcast to everyone.
        notify(null, type, title, message, imageUrl, actionUrl, actionLabel, senderProfile, null, null)
    }

    suspend fun sendAdminDirectNotification(
        targetUserId: String, title: String, message: String, type: String = "admin", imageUrl: String? = null,
        actionUrl: String? = null, actionLabel: String? = null, senderProfile: UserProfile,
    ): Result<Unit> = runCatching {
        notify(targetUserId, type, title, message, imageUrl, actionUrl, actionLabel, senderProfile, null, null)
    }

    private suspend fun notify(
        userId: String?, type: String, title: String?, message: String, imageUrl: String?, actionUrl: String?,
        actionLabel: String?, sender: UserProfile, channel: String?, targetId: String?,
    ) {
        // A null title is stored as "". The sender id is the session user, else the profile id.
        table("notifications").insert(row(AppNotification(
            userId = userId, type = type, title = title.orEmpty(), message = message,
            senderId = currentUserId ?: sender.id, senderName = sender.displayName, senderAvatar = sender.avatarUrl,
            imageUrl = imageUrl, actionUrl = actionUrl, actionLabel = actionLabel, channel = channel, targetId = targetId,
        ), "id", "created_at"))
    }

    // ─── APP CONFIG ──────────────────────────────────────────────────────────

    /** Active servers of streaming_servers, in sort_order, as providers. */
    suspend fun fetchStreamingServers(): List<Provider> = table("streaming_servers").select {
        filter { eq("is_active", true) }
        order("sort_order", Order.ASCENDING)
    }.decodeList<CloudStreamingServer>().map {
        // The Provider is built from positional arguments, so their order must follow Provider's
        // parameters.
        Provider(it.id, it.name, it.pattern, it.serverBadge, it.isDirectStream, it.isEmbedOnly, it.isMultiAudio)
    }

    /** key → value rows of app_config (worker origins such as "zenkai_stream_proxy"). */
    suspend fun fetchWorkerConfigs(): Map<String, String> = table("app_config").select()
        .decodeList<JsonObject>()
        .associate { it["key"]?.jsonPrimitive?.content.orEmpty() to it["value"]?.jsonPrimitive?.content.orEmpty() }

    suspend fun fetchWelcomeTemplate(): WelcomeNotificationConfig? {
        // The value column holds JSON text; a missing row gives null.
        val value = table("app_config").select { filter { eq("key", WELCOME_TEMPLATE_KEY) } }
            .decodeSingleOrNull<JsonObject>()?.get("value")?.jsonPrimitive?.content ?: return null
        // Malformed JSON throws out of this method.
        val json = Json.parseToJsonElement(value).jsonObject
        // Each missing key falls back to its own default from WelcomeNotificationConfig().
        fun text(key: String, default: String) = json[key]?.jsonPrimitive?.content ?: default
        val defaults = WelcomeNotificationConfig()
        return WelcomeNotificationConfig(
            title = text("title", defaults.title),
            message = text("message", defaults.message),
            imageUrl = text("imageUrl", defaults.imageUrl),
            actionLabel = text("actionLabel", defaults.actionLabel),
            actionUrl = text("actionUrl", defaults.actionUrl),
        )
    }

    suspend fun saveWelcomeTemplate(config: WelcomeNotificationConfig): Boolean = try {
        // The template is stored as JSON text, in the form fetchWelcomeTemplate parses back.
        val value = jsonOf(mapOf(
            "title" to config.title, "message" to config.message, "imageUrl" to config.imageUrl,
            "actionLabel" to config.actionLabel, "actionUrl" to config.actionUrl,
        )).toString()
        table("app_config").upsert(jsonOf(mapOf("key" to WELCOME_TEMPLATE_KEY, "value" to value)))
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    // ─── WATCH TOGETHER ──────────────────────────────────────────────────────

    suspend fun createWatchTogetherRoom(
        name: String, profile: UserProfile, animeId: Int, animeTitle: String, animeCover: String, idMal: Int?,
        episode: Int, providerId: String, isPrivate: Boolean,
    ): Result<WatchTogetherRoom> = runCatching {
        // The host member is built with the same id fallback as sendCommunityMessage.
        val host = member(profile, isHost = true)
        // The room code is the first six hex characters of a fresh UUID, upper-cased, and a blank
        // providerId takes WatchTogetherRoom's default.
        val room = WatchTogetherRoom(
            id = UUID.randomUUID().toString(), name = name, hostId = host.userId, hostName = host.displayName,
            hostAvatar = host.avatarUrl, animeId = animeId, animeTitle = animeTitle, animeCover = animeCover,
            idMal = idMal, episode = episode, providerId = providerId.ifBlank { WatchTogetherRoom().providerId },
            members = listOf(host), isPrivate = isPrivate,
            roomCode = UUID.randomUUID().toString().take(6).uppercase(),
        )
        // select() returns the stored row, which is then decoded; decodeSingle throws, and so
        // gives a failure, when no row comes back.
        table("watch_parties").insert(row(room)) { select() }.decodeSingle<WatchTogetherRoom>()
    }

    /** Joins an active room by id or room code; a member already in it is not added twice. */
    suspend fun joinWatchTogetherRoom(roomIdOrCode: String, profile: UserProfile): Result<WatchTogetherRoom> = runCatching {
        val room = table("watch_parties").select {
            filter {
                eq("is_active", true)
                // The room is matched by its id or by the upper-cased code, so codes are
                // case-insensitive. Only active rooms match, and when several match the first one
                // is taken.
                or { eq("id", roomIdOrCode); eq("room_code", roomIdOrCode.uppercase()) }
            }
        }.decodeList<WatchTogetherRoom>().firstOrNull() ?: error("Room not found")
        val joining = member(profile, isHost = false)
        // Matching is by userId, so a member who rejoins gets the room unchanged and no write is
        // made.
        if (room.members.any { it.userId == joining.userId }) return@runCatching room
        // The whole members array is rewritten as the list read above plus the joining member.
        table("watch_parties").update(jsonOf(mapOf("members" to room.members + joining))) {
            filter { eq("id", room.id) }
            select()
        }.decodeSingle<WatchTogetherRoom>()
    }

    suspend fun fetchWatchTogetherRoom(roomId: String): WatchTogetherRoom? =
        table("watch_parties").select { filter { eq("id", roomId) } }.decodeSingleOrNull<WatchTogetherRoom>()

    suspend fun fetchActiveWatchTogetherRooms(): List<WatchTogetherRoom> = table("watch_parties").select {
        filter { eq("is_active", true) }
        order("updated_at", Order.DESCENDING)
    }.decodeList()

    /** Writes the given playback fields and marks the host active. */
    suspend fun updateWatchTogetherPlayback(
        roomId: String, episode: Int?, providerId: String?, isPlaying: Boolean?, positionMs: Long?,
    ): Result<WatchTogetherRoom> = runCatching {
        val now = System.currentTimeMillis()
        // Null fields are dropped, but updated_at and host_last_active are always set, as epoch
        // milliseconds.
        val columns = mapOf("episode" to episode, "provider_id" to providerId, "is_playing" to isPlaying, "position_ms" to positionMs)
            .filterValues { it != null } + mapOf("updated_at" to now, "host_last_active" to now)
        table("watch_parties").update(jsonOf(columns)) {
            filter { eq("id", roomId) }
            select()
        }.decodeSingle<WatchTogetherRoom>()
    }

    suspend fun pingHostActivity(roomId: String) {
        // Only host_last_active changes.
        table("watch_parties").update(jsonOf(mapOf("host_last_active" to System.currentTimeMillis()))) { filter { eq("id", roomId) } }
    }

    suspend fun deleteWatchTogetherRoom(roomId: String) {
        table("watch_parties").delete { filter { eq("id", roomId) } }
    }

    /**
     * A blank username or display name becomes "Otaku".
     */
    private fun member(profile: UserProfile, isHost: Boolean) = WatchTogetherMember(
        userId = currentUserId ?: profile.id.orEmpty(),
        username = profile.username.ifBlank { "Otaku" },
        displayName = profile.displayName.ifBlank { "Otaku" },
        avatarUrl = profile.avatarUrl,
        isHost = isHost,
    )

    private companion object {
        const val WELCOME_TEMPLATE_KEY = "welcome_template"
        // encodeDefaults writes default-valued fields too, so row() sends every model field except
        // the excluded ones.
        private val rows = Json { encodeDefaults = true }

        /** A model as a row to write, without the columns the database fills in. */
        inline fun <reified T> row(value: T, vararg generated: String): JsonObject =
            JsonObject(rows.encodeToJsonElement(value).jsonObject - generated.toSet())

        // Each value goes through element(), so only the types listed there are accepted.
        fun jsonOf(columns: Map<String, Any?>): JsonObject = JsonObject(columns.mapValues { (_, v) -> element(v) })

        // Lists are converted element by element and members are encoded with their serializer.
        // Any other type throws, which reaches the caller's failure path.
        fun element(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is String -> JsonPrimitive(value)
            is WatchTogetherMember -> rows.encodeToJsonElement(value)
            is List<*> -> kotlinx.serialization.json.JsonArray(value.map { element(it) })
            else -> error("Unsupported column value: $value")
        }
    }
}
