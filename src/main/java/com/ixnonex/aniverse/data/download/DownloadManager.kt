/*
 * Downloads anime episodes, novel chapters and manga chapters into the app's private files
 * directory. It reports in-flight tasks and the finished on-disk library as StateFlows. A start
 * call that is not turned away records a task in one of three maps, keyed as "item:chapter", then
 * continues on an IO coroutine scope. The anime path runs its own cascade over providers, attempts
 * and stream URLs; novel and manga work goes to downloadNovelChapterBody and
 * downloadMangaChapterBody. The library lists are rebuilt by refreshDownloadedLists from folder
 * scans and meta.json files, and the lookup methods read the same file names directly.
 */
package com.ixnonex.aniverse.data.download

import android.content.Context
import android.util.Log
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.DUB_PROVIDERS
import com.ixnonex.aniverse.data.MULTI_PROVIDERS
import com.ixnonex.aniverse.data.Provider
import com.ixnonex.aniverse.data.SUB_PROVIDERS
import com.ixnonex.aniverse.data.extractor.DirectStreamResolver
import com.ixnonex.aniverse.data.extractor.StreamServerOption
import com.ixnonex.aniverse.data.manga.MangaChapter
import com.ixnonex.aniverse.data.manga.MangaRepository
import com.ixnonex.aniverse.data.mapping.AniBridgeResolver
import com.ixnonex.aniverse.data.novel.INovelSourceRepository
import com.ixnonex.aniverse.data.novel.NovelChapter
import com.ixnonex.aniverse.data.novel.NovelChapterContent
import com.ixnonex.aniverse.player.StreamSniffer
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Holds one coroutine scope and one HTTP client for the life of the instance; nothing here cancels
 * the scope, so launched jobs run to the end whichever caller started them.
 */
class DownloadManager(private val context: Context) {

    /**
     * SupervisorJob keeps one failed download coroutine from cancelling its siblings or the scope,
     * and Dispatchers.IO suits the blocking file and network work done inside.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    // OkHttp client for downloads
    internal val client = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Receives the client built above, with its 25 s connect and 35 s read timeouts and redirect
     * following.
     */
    private val animeDownloader = AnimeStreamDownloader(client)

    // Tracking running/recent tasks
    // Map of key -> Task
    private val _animeTasks = MutableStateFlow<Map<String, AnimeDownloadTask>>(emptyMap())
    /**
     * Read-only views for observers, while all writes go through the mutable flows. Anime entries
     * are changed with update, whose compare-and-set retry keeps concurrent progress callbacks
     * from losing each other's writes.
     */
    val animeTasks: StateFlow<Map<String, AnimeDownloadTask>> = _animeTasks.asStateFlow()

    // Cancellation tokens per anime task key
    private val animeCancellationTokens = ConcurrentHashMap<String, AtomicBoolean>()

    /**
     * Internal rather than private, so code outside this class in the module can write novel task
     * state; it is written here by plain value assignment.
     */
    internal val _novelTasks = MutableStateFlow<Map<String, NovelDownloadTask>>(emptyMap())
    val novelTasks: StateFlow<Map<String, NovelDownloadTask>> = _novelTasks.asStateFlow()

    internal val _mangaTasks = MutableStateFlow<Map<String, MangaDownloadTask>>(emptyMap())
    /**
     * Also feeds the combined tasks flow below, which merges all three maps through
     * buildDownloadTaskInfos. Because it is started eagerly on scope, it holds an empty list until
     * the first combination runs.
     */
    val mangaTasks: StateFlow<Map<String, MangaDownloadTask>> = _mangaTasks.asStateFlow()

    // Combined tasks flow across all download types
    val tasks: StateFlow<List<DownloadTaskInfo>> = combine(_animeTasks, _novelTasks, _mangaTasks) { anime, novel, manga ->
        buildDownloadTaskInfos(anime, novel, manga)
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    // Persisted downloaded library states
    private val _downloadedAnime = MutableStateFlow<List<DownloadedAnime>>(emptyList())
    /**
     * The three library lists start empty and are assigned only by refreshDownloadedLists, so
     * readers see empty lists until the first scan finishes.
     */
    val downloadedAnime: StateFlow<List<DownloadedAnime>> = _downloadedAnime.asStateFlow()

    private val _downloadedNovels = MutableStateFlow<List<DownloadedNovel>>(emptyList())
    val downloadedNovels: StateFlow<List<DownloadedNovel>> = _downloadedNovels.asStateFlow()

    private val _downloadedManga = MutableStateFlow<List<DownloadedManga>>(emptyList())
    val downloadedManga: StateFlow<List<DownloadedManga>> = _downloadedManga.asStateFlow()

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below scope and the
     * library flows it writes through. The scan is launched asynchronously and the constructor
     * returns before it ends.
     */
    init {
        refreshDownloadedLists()
    }

    // ─── DIRECTORY HELPERS ────────────────────────────────────────────────────

    private fun getBaseAnimeDir(): File {
        // mkdirs runs on every access, so callers can assume the base folder exists; the three
        // helpers differ only in the subfolder under filesDir.
        val dir = File(context.filesDir, "downloads/anime")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    internal fun getBaseNovelDir(): File {
        val dir = File(context.filesDir, "downloads/novels")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    internal fun getBaseMangaDir(): File {
        val dir = File(context.filesDir, "downloads/manga")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    // ─── PUBLIC MANAGEMENT UTILITIES ──────────────────────────────────────────

    fun cancelTask(type: DownloadType, itemId: String, chapterId: String) {
        // Same key shape the start methods build, e.g. anime 21 episode 5 gives "21:5". Manga keys
        // use cleaned ids, so callers must pass those to reach the entry.
        val key = "$itemId:$chapterId"
        when (type) {
            DownloadType.ANIME -> {
                // Setting the shared AtomicBoolean is what stops a running anime job, because its
                // loops and the isCancelled callback poll it. Removing the token frees the key, so
                // a new download for the same episode can start at once.
                animeCancellationTokens[key]?.set(true)
                animeCancellationTokens.remove(key)
                _animeTasks.update { it - key }
            }
            // Novel and manga tasks have no token here; only the map entry is removed.
            DownloadType.NOVEL -> {
                _novelTasks.value = _novelTasks.value - key
            }
            DownloadType.MANGA -> {
                _mangaTasks.value = _mangaTasks.value - key
            }
        }
    }

    /**
     * Entries in any state other than COMPLETED or FAILED are kept, so running downloads stay
     * visible.
     */
    fun clearCompletedTasks() {
        _animeTasks.update { tasks -> tasks.filterValues {
            it.status != DownloadStatus.COMPLETED && it.status != DownloadStatus.FAILED
        } }
        _novelTasks.value = _novelTasks.value.filterValues {
            it.status != DownloadStatus.COMPLETED && it.status != DownloadStatus.FAILED
        }
        _mangaTasks.value = _mangaTasks.value.filterValues {
            it.status != DownloadStatus.COMPLETED && it.status != DownloadStatus.FAILED
        }
    }

    fun refreshDownloadedLists() {
        // The three scans run one after another in a new coroutine. When refreshes overlap, each
        // list ends with whichever scan assigned it last.
        scope.launch {
            _downloadedAnime.value = loadDownloadedAnimeFromDisk()
            _downloadedNovels.value = loadDownloadedNovelsFromDisk()
            _downloadedManga.value = loadDownloadedMangaFromDisk()
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // ─── ANIME OFFLINE DOWNLOADER ─────────────────────────────────────────────
    // ══════════════════════════════════════════════════════════════════════════

    fun isAnimeEpisodeDownloaded(animeId: Int, episode: Int): Boolean {
        // Only file names and sizes are checked; meta.json is not needed for an episode to count
        // as downloaded.
        val epDir = File(getBaseAnimeDir(), "$animeId/$episode")
        if (!epDir.exists() || !epDir.isDirectory) return false
        
        val playlist = File(epDir, "playlist.m3u8")
        val mp4 = File(epDir, "video.mp4")
        val ts = File(epDir, "video.ts")
        
        // A playlist counts at any non-zero size, but a single video file counts only above 1024
        // bytes; e.g. a lone 512-byte video.mp4 gives false.
        return (playlist.exists() && playlist.length() > 0) || 
               (mp4.exists() && mp4.length() > 1024) || 
               (ts.exists() && ts.length() > 1024)
    }

    /**
     * Returns null unless the folder holds a file passing the same size rules as
     * isAnimeEpisodeDownloaded. Text fields fall back to empty strings when meta.json is absent or
     * unreadable, since parse errors are swallowed.
     */
    fun getDownloadedAnimeEpisode(animeId: Int, episode: Int): DownloadedAnimeEpisode? {
        val epDir = File(getBaseAnimeDir(), "$animeId/$episode")
        if (!epDir.exists() || !epDir.isDirectory) return null

        // Preference order is playlist.m3u8, then video.mp4, then video.ts; the first that passes
        // becomes both filePath and localUri.
        val videoFile = File(epDir, "playlist.m3u8").takeIf { it.exists() && it.length() > 0 }
            ?: File(epDir, "video.mp4").takeIf { it.exists() && it.length() > 1024 }
            ?: File(epDir, "video.ts").takeIf { it.exists() && it.length() > 1024 }
            ?: return null

        val metaFile = File(epDir, "meta.json")
        var epTitle: String? = null
        var animeTitle = ""
        var animeCover = ""
        var providerId = ""
        var providerName = ""
        var fileSize = 0L
        var downloadedAt = videoFile.lastModified()

        if (metaFile.exists()) {
            try {
                val json = JSONObject(metaFile.readText())
                // optString yields an empty string for a missing key, and takeIf turns that into
                // null so the caller can use its own label.
                epTitle = json.optString("episodeTitle").takeIf { it.isNotBlank() }
                animeTitle = json.optString("animeTitle", "")
                animeCover = json.optString("animeCover", "")
                providerId = json.optString("providerId", "")
                providerName = json.optString("providerName", "")
                // The default keeps the video file's modification time when downloadedAt is
                // missing from meta.json.
                downloadedAt = json.optLong("downloadedAt", downloadedAt)
                fileSize = json.optLong("fileSize", 0L)
            } catch (_: Exception) {}
        }

        // Summing the whole folder covers HLS segment files next to the playlist; meta.json is
        // left out so the figure counts media only.
        val walkSize = try {
            epDir.walkTopDown().filter { it.isFile && it.name != "meta.json" }.sumOf { it.length() }
        } catch (_: Exception) { 0L }
        // The measured size wins over the stored one: meta 5000 and folder 8000 gives 8000. Only
        // when the walk yields 0, e.g. after an exception, does the meta value apply, or failing
        // that, the video file length.
        if (walkSize > 0L) fileSize = walkSize else if (fileSize <= 0L) fileSize = videoFile.length()

        return DownloadedAnimeEpisode(
            animeId = animeId,
            episode = episode,
            episodeTitle = epTitle,
            animeTitle = animeTitle,
            animeCover = animeCover,
            providerId = providerId,
            providerName = providerName,
            filePath = videoFile.absolutePath,
            localUri = videoFile.absolutePath,
            sizeBytes = fileSize,
            downloadedAt = downloadedAt
        )
    }

    /**
     * Build a candidate list of providers starting with the user's selected one,
     * followed by auto-cascade fallback providers.
     */
    private fun getCandidateProviders(
        anime: Anime,
        episode: Int,
        audio: String,
        selectedProvider: Provider?
    ): List<Provider> {
        // Audio labels are compared case-insensitively. "dub" picks DUB_PROVIDERS and "multi"
        // picks MULTI_PROVIDERS; anything else, including "Default", falls back to SUB_PROVIDERS.
        val upAudio = audio.uppercase()
        val isDub = upAudio == "DUB"
        val isMulti = upAudio == "MULTI"
        
        val embedProviders = when {
            isDub -> DUB_PROVIDERS.filter { it.isEmbedOnly }
            isMulti -> MULTI_PROVIDERS.filter { it.isEmbedOnly }
            else -> SUB_PROVIDERS.filter { it.isEmbedOnly }
        }
        val directProviders = when {
            isDub -> DUB_PROVIDERS.filter { it.isDirectStream }
            isMulti -> MULTI_PROVIDERS.filter { it.isDirectStream }
            else -> SUB_PROVIDERS.filter { it.isDirectStream }
        }
        // Embed-only providers come before direct-stream ones in the cascade. A provider with
        // neither flag set is left out, and one with both flags would appear twice.
        val allProviders = embedProviders + directProviders

        // A selected id starting with "auto-all" is treated as no choice and yields the plain
        // cascade.
        if (selectedProvider != null && !selectedProvider.id.startsWith("auto-all")) {
            // Always attempt user's selected provider first
            val primary = allProviders.find { it.id == selectedProvider.id } ?: selectedProvider
            // The selected provider leads even when it is missing from the audio list; in that
            // case the passed object itself is used. All other providers keep their cascade order,
            // e.g. selecting C from [A, B, C] gives [C, A, B].
            val fallbacks = allProviders.filter { it.id != selectedProvider.id }
            return listOf(primary) + fallbacks
        }

        // Automatic cascade when no specific provider was picked
        return allProviders
    }

    /**
     * Starts or skips an episode download without blocking. The checks and the first task update
     * run on the caller's thread, and the provider cascade runs on scope. With N candidates the
     * job makes up to 2×N attempts, each trying the stream URLs that candidate yields. It stops at
     * the first completed write or when the token is set.
     */
    fun downloadAnimeEpisode(
        anime: Anime,
        episode: Int,
        provider: Provider,
        episodeTitle: String? = null,
        quality: String = "Auto HD",
        audio: String = "Default"
    ) {
        // e.g. anime 21 episode 5 gives "21:5", the same key cancelTask and retryAnimeDownload
        // build.
        val key = "${anime.id}:$episode"
        // A completed episode on disk blocks a new download, and so does a task still holding a
        // token for the same key.
        if (isAnimeEpisodeDownloaded(anime.id, episode)) return

        // The token is stored only if no other job holds one for this key.
        val token = AtomicBoolean(false)
        // putIfAbsent is atomic, so two quick calls for one episode cannot both pass; the second
        // returns without touching the task map.
        if (animeCancellationTokens.putIfAbsent(key, token) != null) return

        // Initial status feedback immediately; later updates are derived from this task
        val initialTask = AnimeDownloadTask(
            animeId = anime.id,
            animeTitle = anime.title,
            animeCover = anime.banner ?: anime.cover,
            episode = episode,
            episodeTitle = episodeTitle ?: "Episode $episode",
            providerId = provider.id,
            providerName = provider.name,
            quality = quality,
            audio = audio,
            status = DownloadStatus.DOWNLOADING,
            progress = 0.02f
        )
        // Published before the coroutine starts, so observers see the task at 2% right away.
        _animeTasks.update { it + (key to initialTask) }

        scope.launch {
            // Build cascade of providers to try
            val candidateProviders = getCandidateProviders(anime, episode, audio, provider)
            
            // Both folders are created before any provider is tried and stay in place whatever the
            // outcome.
            val animeDir = File(getBaseAnimeDir(), "${anime.id}")
            if (!animeDir.exists()) animeDir.mkdirs()
            val epDir = File(animeDir, "$episode")
            if (!epDir.exists()) epDir.mkdirs()

            // Write top-level anime meta.json
            val animeMetaFile = File(animeDir, "meta.json")
            // Rewritten on every episode download, so lastDownloadedAt tracks the newest start for
            // this anime and drives the library sort in loadDownloadedAnimeFromDisk.
            val metaOut = JSONObject().apply {
                put("animeId", anime.id)
                put("title", anime.title)
                put("cover", anime.banner ?: anime.cover)
                put("lastDownloadedAt", System.currentTimeMillis())
            }
            // An IO error here is logged and the download goes on; the anime-level meta is optional.
            try {
                animeMetaFile.writeText(metaOut.toString())
            } catch (e: Exception) {
                Log.w("DownloadManager", "Anime meta write failed: ${e.message}")
            }

            // 2 attempts per candidate
            val maxAttempts = 2
            // success decides the final branch, and lastFailError keeps only the most recent
            // failure text for the error message.
            var success = false
            var lastFailError = "No playable stream found"

            // Three nested loops run here: candidates, attempts per candidate, and stream URLs per
            // attempt. The labelled break after a completed write leaves all of them at once.
            outerCascade@ for (cand in candidateProviders) {
                // The token is checked before each candidate, attempt and stream URL, so a cancel
                // takes effect at the next boundary, besides whatever the downloader does with
                // isCancelled.
                if (token.get()) break
                
                for (attempt in 1..maxAttempts) {
                    if (token.get()) break

                    // Each status update starts from initialTask, so progress falls back to 0.02
                    // and byte counts reset whenever a new candidate or attempt begins.
                    _animeTasks.update { it + (key to initialTask.copy(
                        providerId = cand.id,
                        providerName = cand.name,
                        speedFormatted = if (attempt > 1) "Retrying ${cand.name}..." else "Trying ${cand.name}...",
                        status = DownloadStatus.DOWNLOADING
                    )) }

                    try {
                        var finalStreamUrl: String? = null
                        var finalHeaders: Map<String, String> = emptyMap()
                        var availableServers = mutableListOf<StreamServerOption>()

                        // Direct providers return a stream URL plus optional mirror servers. Embed
                        // providers go through ID mapping and page sniffing and add no mirrors.
                        if (cand.isDirectStream) {
                            // The dub flag is set by either the provider or the requested audio;
                            // e.g. audio "Dub" with a non-dub provider still asks for dub.
                            val resolvedDub = cand.isDub || audio.contains("DUB", ignoreCase = true)
                            val directRes = DirectStreamResolver.resolveDirectStream(
                                anilistId = anime.id,
                                episode = episode,
                                providerId = cand.id,
                                isDub = resolvedDub,
                                animeTitle = anime.title
                            )
                            if (directRes != null) {
                                finalStreamUrl = directRes.streamUrl
                                finalHeaders = directRes.headers
                                availableServers.addAll(directRes.availableServers)
                            }
                        } else {
                            // Resolve ID mappings for embed providers; a failed lookup just leaves them unset
                            val bridge = try {
                                // Coroutine cancellation is rethrown so the job can stop. Any
                                // other lookup error leaves bridge null, and the URL is then built
                                // from the ids the anime already carries.
                                AniBridgeResolver.resolve(anime.id)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (_: Exception) {
                                null
                            }
                            // The anime's own MAL id wins if positive, else the bridge's is used;
                            // zero or negative ids from either become null. The TMDB id comes only
                            // from the bridge.
                            val malIdStr = anime.idMal?.takeIf { it > 0 } ?: bridge?.malId?.takeIf { it > 0 }
                            val tmdbIdStr = bridge?.tmdbId?.takeIf { it > 0 }

                            val embedUrl = cand.url(
                                anilistId = anime.id,
                                episode = episode,
                                malId = malIdStr,
                                tmdbId = tmdbIdStr
                            )
                            
                            _animeTasks.update { it + (key to initialTask.copy(
                                providerId = cand.id,
                                providerName = cand.name,
                                speedFormatted = "Sniffing ${cand.name}...",
                                status = DownloadStatus.DOWNLOADING
                            )) }

                            // Waits at most 12000 ms. A null result or blank URL leaves
                            // finalStreamUrl null, which ends this attempt with "returned no
                            // stream".
                            val sniffRes = StreamSniffer.sniff(
                                context = context,
                                embedUrl = embedUrl,
                                timeoutMs = 12000L
                            )
                            if (sniffRes != null && sniffRes.streamUrl.isNotBlank()) {
                                finalStreamUrl = sniffRes.streamUrl
                                finalHeaders = sniffRes.headers
                            }
                        }

                        // Build a mirror cascade of stream targets (primary + alternates)
                        val targetStreams = mutableListOf<Pair<String, Map<String, String>>>()
                        // The primary URL goes first, then mirrors whose URLs are non-blank and
                        // not already listed; e.g. primary A with servers [A, B, blank] gives [A,
                        // B].
                        if (!finalStreamUrl.isNullOrBlank()) {
                            targetStreams.add(finalStreamUrl to finalHeaders)
                        }
                        availableServers.forEach { mirror ->
                            if (mirror.streamUrl.isNotBlank() && targetStreams.none { it.first == mirror.streamUrl })
                                targetStreams.add(mirror.streamUrl to mirror.headers)
                        }

                        // continue here moves to the next attempt of the same candidate, without
                        // the one-second delay the outer catch adds.
                        if (targetStreams.isEmpty()) {
                            lastFailError = "${cand.name} returned no stream"
                            continue
                        }

                        // Try each stream target in turn
                        for ((mirrorUrl, mirrorHeaders) in targetStreams) {
                            // break here leaves only the URL loop; the attempt and candidate loops
                            // check the token again on their own.
                            if (token.get()) break
                            try {
                                _animeTasks.update { it + (key to initialTask.copy(
                                    providerId = cand.id,
                                    providerName = cand.name,
                                    speedFormatted = "Connecting...",
                                    status = DownloadStatus.DOWNLOADING
                                )) }

                                // Writes into epDir and returns the output file; an exception from
                                // it counts as a failed mirror, and the next URL is tried.
                                // Progress callbacks rebuild the task from initialTask with the
                                // reported fraction, bytes, segment counts and status text.
                                val outFile = animeDownloader.downloadStream(
                                    streamUrl = mirrorUrl,
                                    outputDir = epDir,
                                    headers = mirrorHeaders,
                                    preferredQuality = quality,
                                    preferredAudio = audio,
                                    isCancelled = { token.get() },
                                    onProgress = { fraction, known, total, status, sDone, sTotal ->
                                        _animeTasks.update { it + (key to initialTask.copy(
                                            providerId = cand.id,
                                            providerName = cand.name,
                                            progress = fraction,
                                            downloadedBytes = known,
                                            totalBytes = total,
                                            speedFormatted = status,
                                            downloadedSegments = sDone,
                                            totalSegments = sTotal,
                                            status = DownloadStatus.DOWNLOADING
                                        )) }
                                    }
                                )

                                // Calculate total folder size
                                val totalFolderBytes = try {
                                    // Unlike the read path, this sum includes any meta.json left
                                    // from an earlier run. If the walk fails, the output file's
                                    // own length is stored instead.
                                    epDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
                                } catch (_: Exception) { 0L }
                                
                                // Write local episode meta.json
                                val metaFile = File(epDir, "meta.json")
                                val metaJson = JSONObject().apply {
                                    put("animeId", anime.id)
                                    put("episode", episode)
                                    put("episodeTitle", episodeTitle ?: "")
                                    put("animeTitle", anime.title)
                                    put("animeCover", anime.banner ?: anime.cover)
                                    put("providerId", cand.id)
                                    put("providerName", cand.name)
                                    put("quality", quality)
                                    put("audio", audio)
                                    put("filePath", outFile.absolutePath)
                                    put("fileSize", if (totalFolderBytes > 0) totalFolderBytes else outFile.length())
                                    put("downloadedAt", System.currentTimeMillis())
                                }
                                // A write failure here is caught below like a stream failure, so
                                // the next mirror is tried even though the media is already on
                                // disk.
                                metaFile.writeText(metaJson.toString())

                                // The token is dropped before COMPLETED is published; from here on
                                // isAnimeEpisodeDownloaded, not the token, blocks a repeat
                                // download.
                                animeCancellationTokens.remove(key)
                                _animeTasks.update { it + (key to initialTask.copy(
                                    providerId = cand.id,
                                    providerName = cand.name,
                                    status = DownloadStatus.COMPLETED,
                                    progress = 1f,
                                    localFilePath = outFile.absolutePath
                                )) }
                                // Relaunches the library scan so the new episode appears in
                                // downloadedAnime.
                                refreshDownloadedLists()
                                success = true
                                break@outerCascade
                            } catch (e: CancellationException) {
                                // Rethrown so coroutine cancellation is not counted as a failed
                                // mirror.
                                throw e
                            } catch (e: Exception) {
                                Log.w("DownloadManager", "Stream variant failed on ${cand.name}: ${e.message}")
                                lastFailError = "${cand.name}: ${e.message ?: "Stream error"}"
                            }
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Reached when resolving, mapping or sniffing throws; the URL loop catches
                        // its own errors.
                        Log.w("DownloadManager", "Candidate ${cand.name} attempt $attempt failed: ${e.message}")
                        lastFailError = "${cand.name}: ${e.message ?: "Failed"}"
                        // The one-second pause happens only between the two attempts of one
                        // candidate, not before switching candidates.
                        if (attempt < maxAttempts) {
                            Log.i("DownloadManager", "Retrying ${cand.name} (attempt ${attempt + 1}/$maxAttempts)...")
                            delay(1000)
                        }
                    }
                }
            }

            // A cancelled job publishes nothing here, because cancelTask or retryAnimeDownload has
            // already removed or replaced its entry. Otherwise the token is released and the task
            // shows FAILED with the last error, e.g. "Current server failed (X: timeout). ...".
            if (!success && !token.get()) {
                animeCancellationTokens.remove(key)
                // Failure prompt offering to retry with another server
                val premiumError = "Current server failed ($lastFailError). Would you like to try again with another server?"
                _animeTasks.update { it + (key to initialTask.copy(
                    status = DownloadStatus.FAILED,
                    error = premiumError
                )) }
            }
        }
    }

    /**
     * Stops any job still running for the key and clears its entry and token, then calls
     * downloadAnimeEpisode. That call still returns at once if the episode is already on disk.
     */
    fun retryAnimeDownload(
        anime: Anime,
        episode: Int,
        provider: Provider? = null,
        episodeTitle: String? = null,
        quality: String = "Auto HD",
        audio: String = "Default"
    ) {
        val key = "${anime.id}:$episode"
        // Remove existing failed state/token
        animeCancellationTokens[key]?.set(true)
        animeCancellationTokens.remove(key)
        _animeTasks.update { it - key }

        // Without an explicit provider, the first default direct provider for "dub" or "sub" is
        // used; first() throws if that list is empty.
        val provToRetry = provider ?: DirectStreamResolver.getDefaultDirectProviders(
            if (audio.contains("DUB", ignoreCase = true)) "dub" else "sub"
        ).first()

        downloadAnimeEpisode(
            anime = anime,
            episode = episode,
            provider = provToRetry,
            episodeTitle = episodeTitle,
            quality = quality,
            audio = audio
        )
    }

    /**
     * Deletion runs on scope, so the folder may still exist when this returns; the refresh
     * afterwards updates the library list.
     */
    fun deleteDownloadedAnimeEpisode(animeId: Int, episode: Int) {
        scope.launch {
            val epDir = File(getBaseAnimeDir(), "$animeId/$episode")
            if (epDir.exists()) {
                epDir.deleteRecursively()
            }
            refreshDownloadedLists()
        }
    }

    /**
     * Removes every episode folder and the anime-level meta.json together.
     */
    fun deleteDownloadedAnime(animeId: Int) {
        scope.launch {
            val animeDir = File(getBaseAnimeDir(), "$animeId")
            if (animeDir.exists()) {
                animeDir.deleteRecursively()
            }
            refreshDownloadedLists()
        }
    }

    /**
     * Runs on the caller's thread and reads every episode folder and its meta.json.
     */
    fun getDownloadedEpisodesForAnime(animeId: Int): List<DownloadedAnimeEpisode> {
        val animeDir = File(getBaseAnimeDir(), "$animeId")
        if (!animeDir.exists()) return emptyList()

        // The folder filter checks only that a media file exists; getDownloadedAnimeEpisode then
        // applies the size rules and may drop the folder.
        val epFolders = animeDir.listFiles { file ->
            file.isDirectory && (File(file, "playlist.m3u8").exists() || File(file, "video.mp4").exists() || File(file, "video.ts").exists())
        } ?: return emptyList()

        // Folders whose names are not integers are skipped, and results are sorted by episode
        // number rather than by listing order.
        val list = epFolders.mapNotNull { folder ->
            val episodeNum = folder.name.toIntOrNull() ?: return@mapNotNull null
            getDownloadedAnimeEpisode(animeId, episodeNum)
        }
        return list.sortedBy { it.episode }
    }

    /**
     * Each numeric folder becomes one entry when it holds at least one episode folder with a media
     * file; non-numeric names and plain files are ignored.
     */
    private fun loadDownloadedAnimeFromDisk(): List<DownloadedAnime> {
        val list = mutableListOf<DownloadedAnime>()
        val baseDir = getBaseAnimeDir()
        val animeDirs = baseDir.listFiles() ?: return emptyList()

        for (animeDir in animeDirs) {
            if (!animeDir.isDirectory) continue
            val animeIdInt = animeDir.name.toIntOrNull() ?: continue

            // Defaults used when meta.json is missing or fails to parse, e.g. folder 21 shows
            // "Anime #21".
            var title = "Anime #$animeIdInt"
            var cover = ""
            var latestDownloadAt = animeDir.lastModified()

            val metaFile = File(animeDir, "meta.json")
            if (metaFile.exists()) {
                try {
                    val json = JSONObject(metaFile.readText())
                    title = json.optString("title", title)
                    cover = json.optString("cover", "")
                    latestDownloadAt = json.optLong("lastDownloadedAt", latestDownloadAt)
                } catch (_: Exception) {}
            }

            val epFolders = animeDir.listFiles { file ->
                file.isDirectory && (File(file, "playlist.m3u8").exists() || File(file, "video.mp4").exists() || File(file, "video.ts").exists())
            } ?: emptyArray()

            // The total includes the meta.json files at both levels along with the media.
            val totalSize = animeDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

            if (epFolders.isNotEmpty()) {
                list.add(
                    DownloadedAnime(
                        animeId = animeIdInt,
                        title = title,
                        cover = cover,
                        episodesCount = epFolders.size,
                        totalSizeBytes = totalSize,
                        lastDownloadedAt = latestDownloadAt
                    )
                )
            }
        }
        // Newest first, by the meta timestamp or else the folder's modification time.
        return list.sortedByDescending { it.lastDownloadedAt }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // ─── NOVEL OFFLINE DOWNLOADER ─────────────────────────────────────────────
    // ══════════════════════════════════════════════════════════════════════════

    fun isNovelChapterDownloaded(novelSlug: String, chapterSlug: String): Boolean {
        // Slashes in the chapter slug become underscores so it stays a single file name, e.g.
        // "vol1/ch2" is stored as "vol1_ch2.json". An empty file does not count.
        val file = File(getBaseNovelDir(), "$novelSlug/${chapterSlug.replace('/', '_')}.json")
        return file.exists() && file.length() > 0
    }

    /**
     * Returns null for a missing file and for any parse error. That includes a missing novelSlug,
     * chapterSlug or title key, since getString throws for those.
     */
    fun getDownloadedNovelChapter(novelSlug: String, chapterSlug: String): NovelChapterContent? {
        val file = File(getBaseNovelDir(), "$novelSlug/${chapterSlug.replace('/', '_')}.json")
        if (!file.exists()) return null
        
        return try {
            val json = JSONObject(file.readText())
            val paragraphs = mutableListOf<String>()
            val arr = json.optJSONArray("paragraphs")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    paragraphs.add(arr.getString(i))
                }
            }
            NovelChapterContent(
                novelSlug = json.getString("novelSlug"),
                chapterSlug = json.getString("chapterSlug"),
                title = json.getString("title"),
                paragraphs = paragraphs,
                prevChapterSlug = json.optString("prevChapterSlug").takeIf { it.isNotBlank() },
                nextChapterSlug = json.optString("nextChapterSlug").takeIf { it.isNotBlank() }
            )
        } catch (e: Exception) {
            Log.e("DownloadManager", "Failed to read downloaded novel chapter: ${e.message}")
            null
        }
    }

    /**
     * Queue novel chapter download.
     */
    fun downloadNovelChapter(
        novelSlug: String,
        novelTitle: String,
        novelCover: String,
        chapter: NovelChapter,
        repo: INovelSourceRepository
    ) {
        // Only a chapter file already on disk turns the call away. An in-flight task under the
        // same key is replaced in the map by the new one.
        val key = "$novelSlug:${chapter.slug}"
        if (isNovelChapterDownloaded(novelSlug, chapter.slug)) return

        val task = NovelDownloadTask(
            novelSlug = novelSlug,
            novelTitle = novelTitle,
            novelCover = novelCover,
            chapterSlug = chapter.slug,
            chapterTitle = chapter.title,
            chapterNumber = chapter.number,
            status = DownloadStatus.DOWNLOADING,
            progress = 0.1f,
            source = repo.source.id
        )
        // Published at 10% before the work starts, using value assignment rather than update.
        _novelTasks.value = _novelTasks.value + (key to task)

        // The fetch and file write continue in downloadNovelChapterBody with this key and initial
        // task.
        scope.launch {
            downloadNovelChapterBody(
                repository = repo,
                novelSlug = novelSlug,
                chapter = chapter,
                taskKey = key,
                initialTask = task,
                novelTitle = novelTitle,
                novelCover = novelCover
            )
        }
    }

    /** Queues each [NovelChapter] in the list. */
    fun downloadNovelChaptersModels(
        novelSlug: String,
        novelTitle: String,
        novelCover: String,
        chapters: List<NovelChapter>,
        repo: INovelSourceRepository
    ) {
        // Each chapter goes through the single-chapter path, so already-downloaded ones are
        // skipped one by one.
        chapters.forEach { downloadNovelChapter(novelSlug, novelTitle, novelCover, it, repo) }
    }

    /** Overload taking the chapter slug and title directly. */
    fun downloadNovelChapter(
        novelSlug: String,
        novelTitle: String,
        novelCover: String,
        chapterSlug: String,
        chapterTitle: String,
        repo: INovelSourceRepository
    ) {
        // Builds a NovelChapter from just the slug and title; any other fields take their
        // defaults.
        downloadNovelChapter(
            novelSlug, novelTitle, novelCover,
            NovelChapter(slug = chapterSlug, title = chapterTitle),
            repo
        )
    }

    /** Compatibility overload for call sites that pass (String, String) chapter pairs. */
    fun downloadNovelChaptersPairs(
        novelSlug: String,
        novelTitle: String,
        novelCover: String,
        chapters: List<Pair<String, String>>,
        repo: INovelSourceRepository
    ) {
        // Pairs are read as (slug, title).
        chapters.forEach { (slug, title) ->
            downloadNovelChapter(novelSlug, novelTitle, novelCover, slug, title, repo)
        }
    }

    /**
     * Deletes only the chapter file, not the novel folder or its meta.json.
     */
    fun deleteDownloadedNovelChapter(novelSlug: String, chapterSlug: String) {
        scope.launch {
            val file = File(getBaseNovelDir(), "$novelSlug/${chapterSlug.replace('/', '_')}.json")
            if (file.exists()) file.delete()
            refreshDownloadedLists()
        }
    }

    /**
     * Removes the whole novel folder, including meta.json and every chapter file.
     */
    fun deleteDownloadedNovel(novelSlug: String) {
        scope.launch {
            val novelDir = File(getBaseNovelDir(), novelSlug)
            if (novelDir.exists()) novelDir.deleteRecursively()
            refreshDownloadedLists()
        }
    }

    /**
     * Adds one entry per folder that holds at least one chapter file, with the folder name used as
     * the slug.
     */
    private fun loadDownloadedNovelsFromDisk(): List<DownloadedNovel> {
        val list = mutableListOf<DownloadedNovel>()
        val baseDir = getBaseNovelDir()
        val novelDirs = baseDir.listFiles() ?: return emptyList()

        for (novelDir in novelDirs) {
            if (!novelDir.isDirectory) continue
            val slug = novelDir.name
            
            // e.g. slug "my-novel" becomes "My Novel" until meta.json supplies a title; source
            // starts from a fixed default id.
            var title = slug.replace("-", " ").capitalizeWords()
            var cover = ""
            var source = "novelfire"
            var lastDownloadedAt = novelDir.lastModified()

            val metaFile = File(novelDir, "meta.json")
            if (metaFile.exists()) {
                try {
                    val json = JSONObject(metaFile.readText())
                    title = json.optString("title", title)
                    cover = json.optString("cover", "")
                    source = json.optString("source", source)
                    lastDownloadedAt = json.optLong("lastDownloadedAt", lastDownloadedAt)
                } catch (_: Exception) {}
            }

            // Every .json file except meta.json counts as a chapter, matching how chapter files
            // are named in isNovelChapterDownloaded.
            val chapterFiles = novelDir.listFiles { _, name -> name.endsWith(".json") && name != "meta.json" } ?: emptyArray()
            val totalSize = novelDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

            if (chapterFiles.isNotEmpty()) {
                list.add(
                    DownloadedNovel(
                        novelSlug = slug,
                        title = title,
                        cover = cover,
                        source = source,
                        chaptersCount = chapterFiles.size,
                        totalSizeBytes = totalSize,
                        lastDownloadedAt = lastDownloadedAt
                    )
                )
            }
        }

        return list.sortedByDescending { it.lastDownloadedAt }
    }

    /**
     * Reads every chapter file and drops any that fail to parse or lack chapterSlug or title.
     */
    fun getDownloadedChaptersForNovel(novelSlug: String): List<DownloadedNovelChapter> {
        val novelDir = File(getBaseNovelDir(), novelSlug)
        if (!novelDir.exists()) return emptyList()

        val chapterFiles = novelDir.listFiles { _, name -> name.endsWith(".json") && name != "meta.json" } ?: return emptyList()
        
        val list = chapterFiles.mapNotNull { file ->
            try {
                val json = JSONObject(file.readText())
                val slug = json.getString("chapterSlug")
                val title = json.getString("title")
                // The number is the slug text after its last hyphen, e.g. "chapter-12" gives "12";
                // a slug without a hyphen gives an empty string.
                val number = slug.substringAfterLast("-", "")
                
                DownloadedNovelChapter(
                    novelSlug = novelSlug,
                    chapterSlug = slug,
                    title = title,
                    number = number,
                    downloadedAt = file.lastModified(),
                    sizeBytes = file.length()
                )
            } catch (_: Exception) {
                null
            }
        }

        // A numeric sort, so "2" comes before "10"; numbers that do not parse, including empty
        // ones, sort last.
        return list.sortedBy { chapter ->
            chapter.number?.toDoubleOrNull() ?: Double.MAX_VALUE
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // ─── MANGA OFFLINE DOWNLOADER ─────────────────────────────────────────────
    // ══════════════════════════════════════════════════════════════════════════

    fun isMangaChapterDownloaded(mangaId: String, chapterId: String): Boolean {
        // Raw and cleaned ids are both kept because a chapter may sit under either form or under
        // wc_-prefixed names.
        val cleanMangaId = MangaRepository.cleanWeebId(mangaId)
        val cleanChId = com.ixnonex.aniverse.data.manga.MangaRepository.cleanChapterId(chapterId)
        
        // Check all physical directory layouts a chapter may have been stored under
        val possibleDirs = listOf(
            File(getBaseMangaDir(), "$cleanMangaId/$cleanChId"),
            File(getBaseMangaDir(), "$mangaId/$chapterId"),
            File(getBaseMangaDir(), "wc_$cleanMangaId/wc_chapter_$cleanChId"),
            File(getBaseMangaDir(), "wc_$cleanMangaId/$cleanChId"),
            File(getBaseMangaDir(), "$cleanMangaId/wc_chapter_$cleanChId")
        )
        
        // A folder counts only if it holds a page_ file ending in .jpg, .png or .webp.
        for (dir in possibleDirs) {
            if (dir.exists() && dir.isDirectory) {
                val pages = dir.listFiles { _, name ->
                    name.startsWith("page_") && (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".webp"))
                }
                if (!pages.isNullOrEmpty()) return true
            }
        }
        
        // Safety scan over base directory
        val baseDir = getBaseMangaDir()
        // Fallback scan: it takes the first manga folder whose name matches raw or after cleaning,
        // then the first chapter folder matching the same way. Other matching folders are not
        // examined.
        val mangaDirs = baseDir.listFiles() ?: return false
        val targetMangaDir = mangaDirs.find { 
            it.isDirectory && (it.name == mangaId || MangaRepository.cleanWeebId(it.name) == cleanMangaId)
        }
        val chDir = targetMangaDir?.listFiles()?.find {
            it.isDirectory && (it.name == chapterId || MangaRepository.cleanChapterId(it.name) == cleanChId)
        }
        if (chDir != null) {
            val pages = chDir.listFiles { _, name ->
                name.startsWith("page_") && (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".webp"))
            }
            if (!pages.isNullOrEmpty()) return true
        }
        return false
    }

    /**
     * Uses the same layouts and fallback scan as isMangaChapterDownloaded, but with a looser page
     * test.
     */
    fun getDownloadedMangaPages(mangaId: String, chapterId: String): List<String> {
        val cleanMangaId = MangaRepository.cleanWeebId(mangaId)
        val cleanChId = com.ixnonex.aniverse.data.manga.MangaRepository.cleanChapterId(chapterId)
        val possibleDirs = listOf(
            File(getBaseMangaDir(), "$cleanMangaId/$cleanChId"),
            File(getBaseMangaDir(), "$mangaId/$chapterId"),
            File(getBaseMangaDir(), "wc_$cleanMangaId/wc_chapter_$cleanChId"),
            File(getBaseMangaDir(), "wc_$cleanMangaId/$cleanChId"),
            File(getBaseMangaDir(), "$cleanMangaId/wc_chapter_$cleanChId")
        )
        // Here any page_ file counts, whatever its extension.
        var dir = possibleDirs.find { it.exists() && it.isDirectory && (it.listFiles { _, name -> name.startsWith("page_") }?.isNotEmpty() == true) }
        
        if (dir == null) {
            val baseDir = getBaseMangaDir()
            val mangaDirs = baseDir.listFiles() ?: return emptyList()
            val targetMangaDir = mangaDirs.find { 
                it.isDirectory && (it.name == mangaId || MangaRepository.cleanWeebId(it.name) == cleanMangaId)
            }
            val chDir = targetMangaDir?.listFiles()?.find {
                it.isDirectory && (it.name == chapterId || MangaRepository.cleanChapterId(it.name) == cleanChId)
            }
            // Unlike the fixed layouts, the scanned folder is taken without checking for pages; an
            // empty result then follows below.
            dir = chDir ?: return emptyList()
        }
        
        // Files ending in .tmp are left out, so a folder holding only such files yields an empty
        // list; the order of the rest comes from MangaPageComparator.
        val files = dir.listFiles { _, name ->
            name.startsWith("page_") && !name.endsWith(".tmp")
        } ?: return emptyList()
        
        if (files.isEmpty()) return emptyList()
        
        // Sort pages so they render in order
        return files
            .sortedWith(MangaPageComparator())
            .map { it.absolutePath }
    }

    /**
     * Queue manga chapter download.
     * Accepts [MangaChapter] model instead of loose strings.
     */
    fun downloadMangaChapter(
        mangaId: String,
        mangaTitle: String,
        mangaPoster: String?,
        chapter: MangaChapter
    ) {
        // The key, the task and the on-disk check all use the cleaned ids, so callers cancelling
        // this task must pass the cleaned ids too.
        val cleanMangaId = MangaRepository.cleanWeebId(mangaId)
        val cleanChId = com.ixnonex.aniverse.data.manga.MangaRepository.cleanChapterId(chapter.chapterId)
        val key = "$cleanMangaId:$cleanChId"
        // As with novels, only a chapter already on disk turns the call away.
        if (isMangaChapterDownloaded(cleanMangaId, cleanChId)) return

        val task = MangaDownloadTask(
            mangaId = cleanMangaId,
            mangaTitle = mangaTitle,
            mangaPoster = mangaPoster,
            chapterId = cleanChId,
            chapterNumber = chapter.number,
            chapterTitle = chapter.title,
            status = DownloadStatus.DOWNLOADING,
            progress = 0.05f
        )
        // Published at 5% before downloadMangaChapterBody runs on scope.
        _mangaTasks.value = _mangaTasks.value + (key to task)

        scope.launch {
            downloadMangaChapterBody(
                cleanCh = cleanChId,
                cleanManga = cleanMangaId,
                taskKey = key,
                initialTask = task,
                mangaTitle = mangaTitle,
                mangaPoster = mangaPoster,
                chapter = chapter
            )
        }
    }

    /** Compatibility overload for call sites that pass [MangaChapter] lists. */
    fun downloadMangaChaptersModels(
        mangaId: String,
        mangaTitle: String,
        mangaPoster: String?,
        chapters: List<MangaChapter>
    ) {
        // Each chapter is queued through the single-chapter path in list order.
        chapters.forEach { downloadMangaChapter(mangaId, mangaTitle, mangaPoster, it) }
    }

    /** Compatibility overload for call sites that pass chapterId and chapterTitle directly. */
    fun downloadMangaChapter(
        mangaId: String,
        mangaTitle: String,
        mangaPoster: String?,
        chapterId: String,
        chapterTitle: String
    ) {
        // Parse the numeric chapter number from the title (e.g. "Chapter 42: ..." → "42")
        val numberRegex = Regex("""\b(?:Chapter|Ch\.?|Episode|Ep\.?)\s*([\d.]+)""")
        // Traced: "Chapter 42: The End" gives "42" from the first pattern. "chapter 3" is missed
        // by the case-sensitive first pattern and gives "3" from the second. "Prologue" falls
        // through to the whole title, and a blank title gives "1".
        val number = numberRegex.find(chapterTitle)?.groupValues?.get(1)
            ?: Regex("""\b(\d+(?:\.\d+)?)\b""").find(chapterTitle)?.groupValues?.get(1)
            ?: chapterTitle.removePrefix("Chapter ").trim().ifBlank { "1" }

        // The chapter id is cleaned here and cleaned again inside the model overload.
        downloadMangaChapter(
            mangaId = mangaId,
            mangaTitle = mangaTitle,
            mangaPoster = mangaPoster,
            chapter = MangaChapter(
                number = number,
                title = chapterTitle,
                chapterId = com.ixnonex.aniverse.data.manga.MangaRepository.cleanChapterId(chapterId)
            )
        )
    }

    /** Compatibility overload for call sites that pass (String, String) chapter pairs. */
    fun downloadMangaChaptersPairs(
        mangaId: String,
        mangaTitle: String,
        mangaPoster: String?,
        chapters: List<Pair<String, String>>
    ) {
        // Pairs are read as (chapterId, title).
        chapters.forEach { (id, title) ->
            downloadMangaChapter(mangaId, mangaTitle, mangaPoster, id, title)
        }
    }

    fun deleteDownloadedMangaChapter(mangaId: String, chapterId: String) {
        // Only the raw and cleaned folder pairs are tried, and the library refresh follows.
        scope.launch {
            // Chapters are stored under the cleaned ids; the raw-id folder is removed as well.
            listOf("$mangaId/$chapterId", "${MangaRepository.cleanWeebId(mangaId)}/${MangaRepository.cleanChapterId(chapterId)}")
                .map { File(getBaseMangaDir(), it) }.filter { it.exists() }.forEach { it.deleteRecursively() }
            refreshDownloadedLists()
        }
    }

    fun deleteDownloadedManga(mangaId: String) {
        scope.launch {
            // Removes the folder under both the raw and the cleaned manga id, whichever exist.
            listOf(mangaId, MangaRepository.cleanWeebId(mangaId))
                .map { File(getBaseMangaDir(), it) }.filter { it.exists() }.forEach { it.deleteRecursively() }
            refreshDownloadedLists()
        }
    }

    /**
     * A manga folder is listed only when at least one chapter folder inside holds a meta.json;
     * folders with pages but no meta.json are not counted here.
     */
    private fun loadDownloadedMangaFromDisk(): List<DownloadedManga> {
        val list = mutableListOf<DownloadedManga>()
        val baseDir = getBaseMangaDir()
        val mangaDirs = baseDir.listFiles() ?: return emptyList()

        for (mangaDir in mangaDirs) {
            if (!mangaDir.isDirectory) continue
            val mId = mangaDir.name

            // e.g. "some-title" becomes "Some Title" unless meta.json has a title; a blank poster
            // becomes null.
            var title = mId.replace("-", " ").capitalizeWords()
            var poster: String? = null
            var lastDownloadedAt = mangaDir.lastModified()

            val metaFile = File(mangaDir, "meta.json")
            if (metaFile.exists()) {
                try {
                    val json = JSONObject(metaFile.readText())
                    title = json.optString("title", title)
                    poster = json.optString("poster").takeIf { it.isNotBlank() }
                    lastDownloadedAt = json.optLong("lastDownloadedAt", lastDownloadedAt)
                } catch (_: Exception) {}
            }

            val chapterDirs = mangaDir.listFiles { file ->
                file.isDirectory && File(file, "meta.json").exists()
            } ?: emptyArray()

            val totalSize = mangaDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

            if (chapterDirs.isNotEmpty()) {
                list.add(
                    DownloadedManga(
                        mangaId = mId,
                        title = title,
                        poster = poster,
                        chaptersCount = chapterDirs.size,
                        totalSizeBytes = totalSize,
                        lastDownloadedAt = lastDownloadedAt
                    )
                )
            }
        }
        return list.sortedByDescending { it.lastDownloadedAt }
    }

    /**
     * Tries the raw id, the cleaned id and "wc_" plus the cleaned id, in that order. It then falls
     * back to scanning for a folder name that matches raw or after cleaning.
     */
    fun getDownloadedChaptersForManga(mangaId: String): List<DownloadedMangaChapter> {
        val cleanMangaId = MangaRepository.cleanWeebId(mangaId)
        val possibleDirs = listOf(
            File(getBaseMangaDir(), mangaId),
            File(getBaseMangaDir(), cleanMangaId),
            File(getBaseMangaDir(), "wc_$cleanMangaId")
        )

        var targetMangaDir = possibleDirs.find { it.exists() && it.isDirectory }
        
        if (targetMangaDir == null) {
            val baseDir = getBaseMangaDir()
            val mangaDirs = baseDir.listFiles() ?: return emptyList()
            targetMangaDir = mangaDirs.find { 
                it.isDirectory && (it.name == mangaId || MangaRepository.cleanWeebId(it.name) == cleanMangaId)
            }
        }
        
        val targetDir = targetMangaDir ?: return emptyList()

        // Looser than loadDownloadedMangaFromDisk: a chapter folder counts with either a meta.json
        // or any page_ file.
        val chapterDirs = targetDir.listFiles { file ->
            file.isDirectory && (File(file, "meta.json").exists() || file.listFiles { _, name -> name.startsWith("page_") }?.isNotEmpty() == true)
        } ?: return emptyList()

        val list = chapterDirs.mapNotNull { dir ->
            try {
                val metaFile = File(dir, "meta.json")
                // A missing meta.json gives an empty object, so every field below takes its
                // default.
                val json = if (metaFile.exists()) JSONObject(metaFile.readText()) else JSONObject()
                
                val chId = dir.name
                // The default number comes from the folder name, e.g. "wc_chapter_12" gives "12"
                // and "wc_5" gives "5"; the longer prefix is removed first.
                val number = json.optString("chapterNumber", chId.removePrefix("wc_chapter_").removePrefix("wc_"))
                val title = json.optString("chapterTitle").takeIf { it.isNotBlank() }
                // The stored pageCount wins; otherwise page_ files are counted, including any .tmp
                // ones.
                val pageCount = json.optInt("pageCount", dir.listFiles { _, name -> name.startsWith("page_") }?.size ?: 0)
                val size = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

                // mangaId is the argument as passed, not the folder name that matched;
                // downloadedAt is the folder's modification time.
                DownloadedMangaChapter(
                    mangaId = mangaId,
                    chapterId = dir.name,
                    chapterNumber = number,
                    chapterTitle = title,
                    pageCount = pageCount,
                    downloadedAt = dir.lastModified(),
                    sizeBytes = size
                )
            } catch (_: Exception) {
                null
            }
        }

        // The order of the chapters comes from MangaChapterNumberComparator.
        return list.sortedWith(MangaChapterNumberComparator())
    }

    /**
     * Lowercases each space-separated word and title-cases its first letter, e.g. "ONE piece"
     * gives "One Piece"; callers replace hyphens with spaces first.
     */
    private fun String.capitalizeWords(): String {
        return split(" ").joinToString(" ") { word ->
            word.lowercase().replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase() else char.toString() }
        }
    }
}
