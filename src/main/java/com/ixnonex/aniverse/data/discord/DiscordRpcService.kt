/*
 * Publishes the player's now-watching state as Discord Rich Presence over one Gateway WebSocket.
 * updatePresence and pausePresence build an op 3 status payload and store it in pendingPresence.
 * That payload is either sent on the live socket or handed to connectGateway. On the new socket,
 * HELLO starts heartbeats and an IDENTIFY that embeds the payload, and READY marks the socket
 * usable and sends the payload again. Cover images are registered through the REST external-assets
 * endpoint and cached as mp: paths, after which the presence is rebuilt. clearPresence, reconnect
 * scheduling and disconnect share the socket, job and dedup fields, and connectGateway closes any
 * previous socket before opening a new one.
 */
package com.ixnonex.aniverse.data.discord

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holding every field in a singleton means all callers share one Gateway socket, one asset cache
 * and one deduplication record.
 */
object DiscordRpcService {
    private const val TAG = "DiscordRpc"
    
    /**
     * One client serves both the external-assets REST calls and the Gateway socket.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
        
    private var webSocket: WebSocket? = null
    /**
     * Set only when the Gateway sends READY, and cleared by disconnect, close or failure; a socket
     * that is open but still handshaking leaves it false.
     */
    private val isConnected = AtomicBoolean(false)
    /**
     * Token the current socket identified with; sendPresencePayload compares it with the freshly
     * resolved token to decide whether the existing socket can carry the update.
     */
    private var activeToken: String? = null
    private var activeIsBot = true
    
    private var heartbeatJob: Job? = null
    private var reconnectJob: Job? = null
    /**
     * Counts scheduled reconnects; it is reset to 0 on READY, and once it passes 4 no further
     * reconnect is scheduled.
     */
    private var reconnectAttempts = 0
    
    private val scope = CoroutineScope(Dispatchers.IO)
    
    // State for deduplication
    @Volatile
    private var currentAnimeTitle: String? = null
    @Volatile
    private var currentEpisode: Int? = null
    @Volatile
    private var lastProgressMs: Long = 0L
    @Volatile
    private var lastIsPlaying: Boolean? = null
    /**
     * Last non-negative sequence number seen in any Gateway message; it is sent as the heartbeat
     * payload, or JSON null before the first one arrives.
     */
    private var lastSequence: Int? = null
    /**
     * Latest status payload built by sendPresencePayload or pausePresence; it is sent on READY and
     * embedded in IDENTIFY, and a null value stops scheduled reconnects from reconnecting.
     */
    private var pendingPresence: JSONObject? = null
    
    /**
     * Human-readable connection state for observers, moving through Idle, Connecting...,
     * Broadcasting, Paused, Disconnected and Connection error.
     */
    private val _rpcStatus = MutableStateFlow("Idle")
    val rpcStatus: StateFlow<String> = _rpcStatus.asStateFlow()
    
    // Cache of resolved external asset Media Proxy paths, keyed by source URL
    private val assetCache = ConcurrentHashMap<String, String>()
    
    /**
     * Resolves and returns the best active token credentials.
     * Returns Pair(token, isBot).
     */
    private fun resolveToken(): Pair<String, Boolean> {
        val account = DiscordAccountManager.accountState.value
        // Quotes and every occurrence of the Bearer and Bot prefixes are stripped, so a pasted
        // header value reduces to the bare token.
        val userToken = account?.userToken?.trim()?.replace("\"", "")?.replace("Bearer ", "")?.replace("Bot ", "")
        val accessToken = account?.accessToken?.trim()
        
        // Priority 1: token manually set by the user
        if (!userToken.isNullOrBlank() && !userToken.startsWith("ey") && userToken != accessToken && userToken.length >= 20) {
            // Accepted only when non-blank, at least 20 characters, not starting with ey and not
            // equal to the stored access token; any other value, including null, falls through to
            // the bundled bot token with isBot true.
            return Pair(userToken, false)
        }
        
        // Priority 2: fall back to the bundled Zenkai Bot token
        return Pair(DiscordConfig.BOT_TOKEN, true)
    }
    
    /**
     * Preloads external card/cover asset URL in the background so Media Proxy path is cached before playback.
     */
    fun preFetchAsset(url: String?, clientId: String = DiscordConfig.CLIENT_ID) {
        // Null, blank or non-http URLs are ignored, and URLs already in the cache skip the network
        // call.
        if (url.isNullOrBlank() || !url.startsWith("http")) return
        if (assetCache.containsKey(url)) return
        
        scope.launch {
            resolveExternalAsset(url, clientId)
        }
    }
    
    /**
     * Registers external image URL (e.g. Anime Cover) with Discord to get its `external_asset_path`,
     * so the cover image can be shown on the Rich Presence card.
     */
    suspend fun resolveExternalAsset(url: String, clientId: String = DiscordConfig.CLIENT_ID): String? = withContext(Dispatchers.IO) {
        // Return directly from cache if already resolved
        assetCache[url]?.let { return@withContext it }
        
        val account = DiscordAccountManager.accountState.value
        val userToken = account?.userToken?.trim()?.replace("\"", "")?.replace("Bearer ", "")?.replace("Bot ", "")
        val accessToken = account?.accessToken?.trim()
        
        // Candidate Authorization values are tried in order: the cleaned user token sent bare,
        // then the access token with a Bearer prefix. The bot token is not used here, and with no
        // candidates the function returns null without making any request.
        val authHeaders = mutableListOf<String>()
        
        // Add the user-set token if available
        if (!userToken.isNullOrBlank() && !userToken.startsWith("ey") && userToken.length >= 20) {
            authHeaders.add(userToken)
        }
        
        // Add User Access Token if available
        if (!accessToken.isNullOrBlank()) {
            authHeaders.add("Bearer $accessToken")
        }
        
        // Try both authentication schemes iteratively
        for (authHeader in authHeaders) {
            try {
                val json = JSONObject().apply {
                    put("urls", JSONArray().apply { put(url) })
                }
                
                val request = Request.Builder()
                    .url("https://discord.com/api/v10/applications/$clientId/external-assets")
                    .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .addHeader("Authorization", authHeader)
                    .addHeader("Content-Type", "application/json")
                    .build()
                    
                // The blocking execute runs on Dispatchers.IO, and use closes the response body on
                // every path, including the early return.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val bodyStr = response.body?.string() ?: ""
                        // Response format is a JSON Array: [{"external_asset_path": "..."}]
                        val jsonArr = JSONArray(bodyStr)
                        // Only the first array element is read; an empty array, a blank path or a
                        // non-JSON body (caught below) moves on to the next header.
                        if (jsonArr.length() > 0) {
                            val firstElement = jsonArr.getJSONObject(0)
                            var path = firstElement.optString("external_asset_path")
                            if (path.isNotBlank()) {
                                // Media Proxy paths are prefixed with "mp:"
                                if (!path.startsWith("mp:")) {
                                    // Example: /external/abc becomes mp:external/abc, and
                                    // external/abc also becomes mp:external/abc.
                                    path = if (path.startsWith("/")) "mp:${path.removePrefix("/")}" else "mp:$path"
                                }
                                // Only successful lookups are cached, so a failed URL is looked up
                                // again on the next call.
                                assetCache[url] = path
                                Log.d(TAG, "Resolved external asset successfully: $path")
                                return@withContext path
                            }
                        }
                    } else {
                        Log.w(TAG, "External asset resolve returned HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                // Network errors and malformed JSON alike are logged, and the loop continues with
                // the next header.
                Log.e(TAG, "Error resolving external asset: ${e.message}")
            }
        }
        
        // Reached when no header produced a path.
        null
    }
    
    /**
     * Updates Discord Rich Presence status with the current playing anime, episode, and real-time playback progress.
     */
    fun updatePresence(
        animeTitle: String,
        episodeNum: Int,
        isDub: Boolean,
        currentPositionMs: Long,
        durationMs: Long,
        isPlaying: Boolean,
        coverUrl: String? = null,
        appClientId: String = DiscordConfig.CLIENT_ID
    ) {
        // When presence is disabled, the call acts as a clear so any previously shown status
        // disappears.
        if (!DiscordAccountManager.isRpcEnabled()) {
            clearPresence()
            return
        }
        
        val (token, isBot) = resolveToken()
        // Only the bundled token can be blank here, since a user token needs at least 20
        // characters.
        if (token.isBlank()) return
        
        // Deduplicate live progress updates unless episode, anime or playing state changes
        if (currentAnimeTitle == animeTitle && currentEpisode == episodeNum && lastIsPlaying == isPlaying) {
            // Example: last sent at 60,000 ms and now at 63,500 ms with the same title, episode
            // and play state gives a 3,500 ms gap, which is skipped while connected; 64,000 ms
            // would be sent. Backward seeks count too, because the gap is absolute. While not
            // connected every call goes through, so a connection attempt is made.
            val diffMs = Math.abs(currentPositionMs - lastProgressMs)
            // Skip updates whose position moved less than 4 seconds while already connected
            if (diffMs < 4000 && isConnected.get()) {
                return
            }
        }
        
        // These fields record what was last sent, and they are read by later dedup checks,
        // pausePresence and the cover-resend coroutine.
        currentAnimeTitle = animeTitle
        currentEpisode = episodeNum
        lastProgressMs = currentPositionMs
        lastIsPlaying = isPlaying
        
        sendPresencePayload(animeTitle, episodeNum, isDub, currentPositionMs, durationMs, isPlaying, coverUrl, appClientId, token, isBot)
        
        // If provided cover URL hasn't been resolved yet, resolve and resend presence payload
        if (coverUrl != null && coverUrl.isNotBlank() && coverUrl.startsWith("http") && !assetCache.containsKey(coverUrl)) {
            // The first send used the raw URL as the image. Once the mp: path is cached, the
            // payload is rebuilt only if the same anime and episode are still current, using the
            // latest recorded position and a freshly resolved token.
            scope.launch {
                val resolved = resolveExternalAsset(coverUrl, appClientId)
                if (resolved != null && currentAnimeTitle == animeTitle && currentEpisode == episodeNum) {
                    val (tk, bot) = resolveToken()
                    sendPresencePayload(animeTitle, episodeNum, isDub, lastProgressMs, durationMs, isPlaying, coverUrl, appClientId, tk, bot)
                }
            }
        }
    }
    
    private fun sendPresencePayload(
        animeTitle: String,
        episodeNum: Int,
        isDub: Boolean,
        currentPositionMs: Long,
        durationMs: Long,
        isPlaying: Boolean,
        coverUrl: String?,
        appClientId: String,
        token: String,
        isBot: Boolean
    ) {
        // Example: at now = 1,000,000 and a position of 90,000 ms, start is 910,000, so the client
        // shows 1:30 elapsed and keeps counting from there.
        val now = System.currentTimeMillis()
        
        // Start timestamp derived from the playback position so elapsed time keeps counting in the client
        val startMs = now - currentPositionMs
        
        val timestamps = JSONObject().apply {
            put("start", startMs)
        }
        
        // Use cached Media Proxy path if available, otherwise the raw URL
        val mediaProxyLargeImage = coverUrl?.let { if (it.isNotBlank()) assetCache[it] else null }
        
        // Assets are added only when an image is available, preferring the cached mp: path over
        // the raw http URL.
        val assets = JSONObject().apply {
            if (!mediaProxyLargeImage.isNullOrBlank()) {
                put("large_image", mediaProxyLargeImage)
                put("large_text", animeTitle)
            } else if (!coverUrl.isNullOrBlank() && coverUrl.startsWith("http")) {
                // Fall back to the direct HTTP URL
                put("large_image", coverUrl)
                put("large_text", animeTitle)
            }
        }
        
        val activity = JSONObject().apply {
            put("name", "$animeTitle on Zenkai")
            put("type", 3) // "Watching"
            put("details", animeTitle)
            put("state", "Episode: $episodeNum")
            put("timestamps", timestamps)
            if (assets.length() > 0) {
                put("assets", assets)
            }
            put("application_id", appClientId)
        }
        
        // Op code 3 is Status Update
        pendingPresence = JSONObject().apply {
            put("op", 3)
            put("d", JSONObject().apply {
                // since is the current time while playing and null otherwise; status and afk
                // follow the same flag.
                put("since", if (isPlaying) now else null)
                put("activities", JSONArray().apply { put(activity) })
                put("status", if (isPlaying) "online" else "idle")
                put("afk", !isPlaying)
            })
        }
        
        _rpcStatus.value = if (isBot) "Broadcasting (Zenkai Bot)" else "Broadcasting (Personal Profile)"
        
        // The existing socket is reused only after READY and only if it identified with the same
        // token. Otherwise connectGateway opens a socket, or returns early if one for this token
        // is still handshaking, in which case READY delivers the stored payload.
        if (isConnected.get() && webSocket != null && activeToken == token) {
            try {
                pendingPresence?.let { webSocket?.send(it.toString()) }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to send presence: ${e.message}")
                connectGateway(token, isBot)
            }
        } else {
            connectGateway(token, isBot)
        }
    }
    
    fun pausePresence() {
        // Does nothing before any presence has been recorded; a missing episode is shown as 1.
        val title = currentAnimeTitle ?: return
        val ep = currentEpisode ?: 1
        
        // Acts only on a live connection. The paused payload also replaces pendingPresence, so a
        // later READY or IDENTIFY restores the paused state; it drops timestamps and cover and
        // uses the default client ID.
        if (isConnected.get() && webSocket != null) {
            val now = System.currentTimeMillis()
            val activity = JSONObject().apply {
                put("name", "$title on Zenkai")
                put("type", 3)
                put("details", title)
                put("state", "Episode: $ep (Paused)")
                put("application_id", DiscordConfig.CLIENT_ID)
            }
            
            pendingPresence = JSONObject().apply {
                put("op", 3)
                put("d", JSONObject().apply {
                    put("since", now)
                    put("activities", JSONArray().apply { put(activity) })
                    put("status", "idle")
                    put("afk", true)
                })
            }
            
            try {
                pendingPresence?.let { webSocket?.send(it.toString()) }
                _rpcStatus.value = "Paused"
                // Resetting lastIsPlaying makes the next playing update bypass deduplication.
                lastIsPlaying = false
            } catch (e: Exception) {}
        }
    }
    
    fun clearPresence() {
        // Clearing the title and the pending payload stops the cover-resend coroutine and
        // scheduled reconnects from bringing the presence back.
        currentAnimeTitle = null
        currentEpisode = null
        lastProgressMs = 0L
        pendingPresence = null
        _rpcStatus.value = "Idle"
        
        // Send empty activities to clear status instantly, then disconnect Gateway WebSocket clean
        val ws = webSocket
        if (ws != null && isConnected.get()) {
            val payload = JSONObject().apply {
                put("op", 3)
                put("d", JSONObject().apply {
                    put("since", null)
                    put("activities", JSONArray())
                    put("status", "online")
                    put("afk", false)
                })
            }
            try {
                ws.send(payload.toString())
                Log.d(TAG, "Sent clear presence to Gateway")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to send clear presence: ${e.message}")
            }
            // Disconnect the gateway unless a new presence was started in the meantime
            scope.launch {
                kotlinx.coroutines.delay(2500) // Give the clear status time to be applied before closing
                // A call to updatePresence during the 2.5 s wait sets the title again, and that
                // keeps the connection open.
                if (currentAnimeTitle == null) {
                    disconnect()
                }
            }
        } else {
            // With no live socket there is nothing to clear remotely, so teardown happens at once.
            disconnect()
        }
    }
    
    private fun connectGateway(token: String, isBot: Boolean) {
        // Synchronized so that concurrent callers such as the player thread and the reconnect or
        // fallback coroutines cannot open two sockets.
        synchronized(this) {
            // Repeated calls for a token whose socket is connected or still handshaking do nothing;
            // any other case closes the old socket first, so at most one gateway connection stays open.
            if (activeToken == token && webSocket != null) return
            
            // disconnect leaves activeToken in place, so it is overwritten right after.
            disconnect()
            activeToken = token
            activeIsBot = isBot
            _rpcStatus.value = "Connecting..."
            
            val request = Request.Builder()
                .url("wss://gateway.discord.gg/?v=10&encoding=json")
                .build()
                
            // The listener captures this call's token and isBot, so any reconnect it schedules
            // reuses the same credentials.
            webSocket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(ws: WebSocket, response: Response) {
                    Log.d(TAG, "Gateway connection established")
                }
                
                override fun onMessage(ws: WebSocket, text: String) {
                    try {
                        val json = JSONObject(text)
                        val op = json.optInt("op", -1)
                        val s = json.optInt("s", -1)
                        // Messages without a numeric s, including a null one, give -1 here and
                        // leave the stored sequence unchanged.
                        if (s >= 0) lastSequence = s
                        
                        when (op) {
                            10 -> { // HELLO
                                val d = json.getJSONObject("d")
                                val heartbeatInterval = d.getLong("heartbeat_interval")
                                // Heartbeats are started before IDENTIFY is sent.
                                startHeartbeat(heartbeatInterval)
                                sendIdentify(ws, token, isBot)
                            }
                            1 -> { // HEARTBEAT REQUEST
                                sendHeartbeat()
                            }
                            0 -> { // DISPATCH EVENT
                                val eventName = json.optString("t")
                                if (eventName == "READY") {
                                    // Only READY marks the socket usable for direct sends; the
                                    // stored payload is then sent even though IDENTIFY already
                                    // carried it.
                                    isConnected.set(true)
                                    reconnectAttempts = 0
                                    Log.d(TAG, "Gateway READY (isBot=$isBot), sending pending presence")
                                    _rpcStatus.value = if (isBot) "Broadcasting (Zenkai Bot)" else "Broadcasting (Personal Profile)"
                                    // Send the cached presence immediately
                                    pendingPresence?.let { ws.send(it.toString()) }
                                }
                            }
                            7, 9 -> { // RECONNECT OR INVALID SESSION
                                Log.w(TAG, "Gateway reconnect opcode $op received")
                                // disconnect must run first because it cancels reconnectJob;
                                // calling it after scheduleReconnect would cancel the reconnect
                                // just scheduled.
                                disconnect()
                                scheduleReconnect(token, isBot)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Gateway parse error: ${e.message}")
                    }
                }
                
                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    // Events from a socket that a newer one has replaced are ignored, so closing
                    // an old socket cannot clear the current one.
                    if (webSocket != null && webSocket !== ws) return
                    isConnected.set(false)
                    webSocket = null
                    Log.w(TAG, "Gateway closed: code=$code reason=$reason")
                    _rpcStatus.value = "Disconnected"
                    
                    // If the user token failed authentication, reset it and fall back to the Bot Token after a short delay
                    if (code == 4004 && !isBot) {
                        Log.e(TAG, "User token failed authentication (4004); resetting custom user token and falling back to Zenkai Bot")
                        // Clearing the stored user token makes resolveToken return the bot token
                        // on later updates as well.
                        DiscordAccountManager.setUserToken(null)
                        scope.launch {
                            delay(1000)
                            connectGateway(DiscordConfig.BOT_TOKEN, true)
                        }
                    }
                }
                
                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    if (webSocket != null && webSocket !== ws) return
                    isConnected.set(false)
                    webSocket = null
                    Log.w(TAG, "Gateway failure: ${t.message}")
                    _rpcStatus.value = "Connection error"
                    scheduleReconnect(token, isBot)
                }
            })
        }
    }
    
    private fun sendIdentify(ws: WebSocket, token: String, isBot: Boolean) {
        val payload = JSONObject().apply {
            put("op", 2) // IDENTIFY
            put("d", JSONObject().apply {
                put("token", token)
                if (isBot) {
                    // intents is sent only when identifying with the bot token.
                    put("intents", 0)
                }
                put("properties", JSONObject().apply {
                    put("\$os", "windows")
                    put("\$browser", "Discord Client")
                    put("\$device", "discord-client")
                })
                // Include the pending presence in the Identify payload so it applies on connect
                pendingPresence?.optJSONObject("d")?.let { presenceData ->
                    put("presence", presenceData)
                }
            })
        }
        ws.send(payload.toString())
    }
    
    private fun scheduleReconnect(token: String, isBot: Boolean) {
        reconnectJob?.cancel()
        // Attempts 1 to 5 wait 3, 6, 9, 12 and 15 seconds; after that, retrying stops until a
        // later READY resets the counter.
        if (reconnectAttempts > 4) {
            Log.w(TAG, "Exceeded maximum reconnect attempts")
            return
        }
        reconnectAttempts++
        val delay = (reconnectAttempts * 3000L).coerceAtMost(20000L)
        
        reconnectJob = scope.launch {
            delay(delay)
            // After the wait, it reconnects only if no connection came up in the meantime and a
            // presence is still wanted.
            if (!isConnected.get() && pendingPresence != null) {
                connectGateway(token, isBot)
            }
        }
    }
    
    private fun startHeartbeat(intervalMs: Long) {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive) {
                // The first heartbeat goes out one full interval after HELLO and then once per
                // interval, until disconnect or a new HELLO cancels the loop.
                delay(intervalMs)
                sendHeartbeat()
            }
        }
    }
    
    private fun sendHeartbeat() {
        val payload = JSONObject().apply {
            put("op", 1)
            put("d", lastSequence ?: JSONObject.NULL)
        }
        try {
            webSocket?.send(payload.toString())
        } catch (_: Exception) {}
    }
    
    /**
     * Resets the jobs, the flag and the socket reference, but keeps activeToken,
     * reconnectAttempts, pendingPresence and the dedup fields.
     */
    fun disconnect() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        reconnectJob?.cancel()
        reconnectJob = null
        isConnected.set(false)
        try {
            webSocket?.close(1000, "Normal closure")
        } catch (_: Exception) {}
        webSocket = null
    }
}
