/*
 * Holds the app's Compose-observable state for the anime, manga and novel tabs and the entry
 * points screens call to open detail views, resolve stream URLs and record activity time. Most
 * fields are mutableStateOf delegates with restricted setters, so composables that read them
 * recompose when a value changes. openDetail is the main anime path: it cancels the previous load,
 * shows a cached copy from MetaCache, then fetches, enriches, caches and publishes the detail
 * before starting artwork and play-source work. Stream lookups report through callbacks, and the
 * activity-time methods write through AniverseStorage and then re-read timeSpentRecord.
 */
package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.Airing
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.AniverseStorage
import com.ixnonex.aniverse.data.WatchHistoryItem
import com.ixnonex.aniverse.data.WatchlistItem
import com.ixnonex.aniverse.data.download.DownloadManager
import com.ixnonex.aniverse.data.tmdb.TmdbArtwork
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

// Single state holder for the whole app.
class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = AniListRepository()
    private val library = LocalLibrary(app)
    val downloadManager = DownloadManager(app)
    // Parses the AniList GraphQL response.
    private val aniListParser = CoroutineAniListParser(repo)

    private val mangaRepo = com.ixnonex.aniverse.data.manga.MangaRepository(MangaStore(app))
    /**
     * Taken from mangaRepo rather than built again, so this class uses the store object the
     * repository exposes.
     */
    private val mangaStore = mangaRepo.store

    // JS plugin engine used by the manga tab.
    val jsMangaEngine = com.ixnonex.aniverse.data.jsmanga.JsMangaEngine(app)
    /**
     * Builds a new repository on every call, each bound to the one shared jsMangaEngine.
     */
    private fun newJsMangaRepo() = com.ixnonex.aniverse.data.manga.JsMangaRepository(jsMangaEngine)
    /**
     * Returns a fresh JS repository on each call, so the novel repository's activeProvider lambda
     * gets a new instance each time it runs.
     */
    private fun activeMangaProvider(): com.ixnonex.aniverse.data.manga.MangaProvider =
        newJsMangaRepo()

    /**
     * The backing states start false and stay private, and the getters below expose only reads;
     * reading them inside a composable still subscribes it to changes.
     */
    private val _isAutoPlayNext: MutableState<Boolean> = mutableStateOf(false)
    private val _isAutoSkipIntroOutro: MutableState<Boolean> = mutableStateOf(false)
    private val _isPlayEmbed: MutableState<Boolean> = mutableStateOf(false)

    val isAutoPlayNext: Boolean get() = _isAutoPlayNext.value
    val isAutoSkipIntroOutro: Boolean get() = _isAutoSkipIntroOutro.value
    val isPlayEmbed: Boolean get() = _isPlayEmbed.value

    // Scroll positions kept across navigation.
    val homeLazyListState = LazyListState()
    val mangaLazyListState = LazyListState()
    val novelLazyListState = LazyListState()

    /**
     * The app starts on the Home tab.
     */
    var activeTab by mutableStateOf(Tab.Home)
    /**
     * A null id or slug is the closed state, which is what each close function below writes.
     */
    var activeDetailAnimeId by mutableStateOf<Int?>(null)
    var activeDetailMangaId by mutableStateOf<String?>(null)
    var activeDetailNovelSlug by mutableStateOf<String?>(null)

    /**
     * Records the id and then starts the load through openDetail; the returned Job is dropped.
     */
    fun openAnimeDetail(id: Int) {
        activeDetailAnimeId = id
        openDetail(id)
    }
    /**
     * Clears only the open id; selected and any running detail job are left as they are.
     */
    fun closeAnimeDetail() {
        activeDetailAnimeId = null
    }

    /**
     * Records the id only; unlike the anime and novel openers, no load is started here.
     */
    fun openMangaDetail(id: String) { activeDetailMangaId = id }
    fun closeMangaDetail() { activeDetailMangaId = null }

    /**
     * Stores the slug first, then starts loadNovelDetail for it.
     */
    fun openNovelDetail(slug: String) {
        activeDetailNovelSlug = slug
        loadNovelDetail(slug)
    }
    fun closeNovelDetail() { activeDetailNovelSlug = null }

    /**
     * The internal setters let loaders elsewhere in the module write this manga state while
     * screens only read it.
     */
    var mangaHome by mutableStateOf<com.ixnonex.aniverse.data.manga.MangaHome?>(null)
        internal set
    var mangaHomeLoading by mutableStateOf(false)
        internal set
    var mangaHomeError by mutableStateOf<String?>(null)
        internal set
    var mangaSearchResults by mutableStateOf<List<com.ixnonex.aniverse.data.manga.MangaCard>?>(null)
        internal set
    var mangaSearchLoading by mutableStateOf(false)
        internal set

    var mangaBookmarks by mutableStateOf<List<com.ixnonex.aniverse.data.manga.MangaBookmarkItem>?>(null)
        internal set
    var mangaHistory by mutableStateOf<List<com.ixnonex.aniverse.data.manga.MangaHistoryItem>?>(null)
        internal set

    // Novels reuse the JS plugin engine.
    val novelRepo = com.ixnonex.aniverse.data.novel.UnifiedNovelRepository(
        activeProvider = { activeMangaProvider() },
        // Backup source; null when the configured plugin isn't available, so the
        // repository falls back to the active source alone.
        backupProvider = {
            val backupId = settings.novelSecondarySource
            com.ixnonex.aniverse.data.manga.JsMangaRepository(jsMangaEngine, backupId)
                .takeIf { it.isAvailable }
        },
    )
    /**
     * Novel home, search, detail, chapter and reader state; the private setters mean only this
     * class writes those fields, and the internal ones can also be written from the module.
     */
    var activeNovelSource by mutableStateOf<com.ixnonex.aniverse.data.novel.NovelSource?>(null)
        internal set
    var novelRankings by mutableStateOf<List<com.ixnonex.aniverse.data.novel.NovelItem>?>(null)
        private set
    var novelPopular by mutableStateOf<List<com.ixnonex.aniverse.data.novel.NovelItem>?>(null)
        private set
    var novelLatest by mutableStateOf<List<com.ixnonex.aniverse.data.novel.NovelItem>?>(null)
        private set
    var novelLightNovels by mutableStateOf<List<com.ixnonex.aniverse.data.novel.NovelItem>?>(null)
        private set
    var novelHomeLoading by mutableStateOf(false)
        private set
    var novelHomeError by mutableStateOf<String?>(null)
        private set
    // Active genre browse as a slug (e.g. "action") — null = home feed.
    var selectedNovelGenre by mutableStateOf<String?>(null)
    var novelSearchResults by mutableStateOf<List<com.ixnonex.aniverse.data.novel.NovelItem>?>(null)
        private set
    var novelSearchLoading by mutableStateOf(false)
        private set
    var selectedNovel by mutableStateOf<com.ixnonex.aniverse.data.novel.NovelDetail?>(null)
        internal set
    var novelDetailLoading by mutableStateOf(false)
        private set
    var novelDetailError by mutableStateOf<String?>(null)
        private set
    var novelChapters by mutableStateOf<List<com.ixnonex.aniverse.data.novel.NovelChapter>?>(null)
        internal set
    /**
     * Both start at 1, so before any chapter list has loaded the UI sees one page of one.
     */
    var novelChaptersPage by mutableStateOf(1)
        private set
    var novelChaptersMaxPage by mutableStateOf(1)
        internal set
    var novelChaptersLoading by mutableStateOf(false)
        private set
    var activeChapterContent by mutableStateOf<com.ixnonex.aniverse.data.novel.NovelChapterContent?>(null)
        private set
    var chapterContentLoading by mutableStateOf(false)
        private set
    var chapterContentError by mutableStateOf<String?>(null)
        private set
    /**
     * Starts from the settings class's defaults and has a public setter, so the reader screen can
     * replace it directly.
     */
    var novelReaderSettings by mutableStateOf(com.ixnonex.aniverse.data.novel.NovelReaderSettings())
    var novelBookmarks by mutableStateOf<Set<String>?>(null)
        private set
    var novelHistory by mutableStateOf<Map<String, String>?>(null)
        internal set
    var novelHistoryList by mutableStateOf<List<com.ixnonex.aniverse.data.novel.NovelHistoryItem>?>(null)
        internal set

    /**
     * One nullable list per home row; each starts null and is written from inside the module.
     */
    var trending by mutableStateOf<List<Anime>?>(null); internal set
    var popular by mutableStateOf<List<Anime>?>(null); internal set
    var topRated by mutableStateOf<List<Anime>?>(null); internal set
    var actionAnime by mutableStateOf<List<Anime>?>(null); internal set
    var fantasyAnime by mutableStateOf<List<Anime>?>(null); internal set
    var newReleases by mutableStateOf<List<Anime>?>(null); internal set
    var upcomingAnime by mutableStateOf<List<Anime>?>(null); internal set
    var scifiAnime by mutableStateOf<List<Anime>?>(null); internal set
    var romanceAnime by mutableStateOf<List<Anime>?>(null); internal set

    /**
     * Only this class sets the home loading and error flags.
     */
    var homeLoading by mutableStateOf(false)
        private set
    var homeError by mutableStateOf<String?>(null)
        private set

    /** Browse (catalog) tab: paged list. */
    var browse by mutableStateOf<List<Anime>?>(null); internal set
    /**
     * Browse paging starts at page 1.
     */
    var browsePage by mutableStateOf(1); internal set
    var browseLoading by mutableStateOf(false); internal set
    var browseError by mutableStateOf<String?>(null); internal set

    /** Home explore feed with pagination. */
    var homeExplore by mutableStateOf<List<Anime>?>(null)
        private set
    var homeExplorePage by mutableStateOf(1)
        private set
    var homeExploreLoading by mutableStateOf(false)
        private set
    /**
     * Starts true, so nothing marks the explore feed as exhausted before a page has loaded.
     */
    var homeExploreHasMore by mutableStateOf(true)
        private set

    var airing by mutableStateOf<List<Airing>?>(null)
        private set
    var airingLoading by mutableStateOf(false)
        private set
    var airingError by mutableStateOf<String?>(null)
        private set

    /**
     * Written by openDetail: cleared first, then possibly the cached copy, then the enriched copy,
     * and later replaced by an upgraded entry when its id matches.
     */
    var selected by mutableStateOf<Anime?>(null)
        private set
    var detailLoading by mutableStateOf(false)
        private set
    var detailError by mutableStateOf<String?>(null)
        private set

    var watchlist by mutableStateOf<List<WatchlistItem>?>(null)
        private set
    var history by mutableStateOf<List<WatchHistoryItem>?>(null)
        private set

    // TMDB artwork cache keyed by anime id.
    private val tmdb = TmdbClient()
    /**
     * Artwork cache bounded to Limits.Cache.META_MAX_ENTRIES entries.
     */
    private val tmdbCache = PreBoundedCache<Int, TmdbArtwork>(Limits.Cache.META_MAX_ENTRIES)
    /**
     * Always replaced with a new map when artwork is added, never changed in place, so Compose
     * sees the new value.
     */
    var tmdbArtworks by mutableStateOf<Map<Int, TmdbArtwork>?>(null)
        private set

    // Plugin stream providers, keyed by tier id.
    private val pluginProviders: Map<String, com.ixnonex.aniverse.plugin.BasePluginProvider> =
        mapOf(
            com.ixnonex.aniverse.plugin.StreamProviderRouter.TIER_WEBVIEW to
                com.ixnonex.aniverse.plugin.AndroidWebViewProvider(
                    com.ixnonex.aniverse.plugin.StreamProviderRouter.TIER_WEBVIEW)
        )
    /**
     * Calls cb with a URL on success or with null on any failure, including when no provider can
     * be found.
     */
    fun resolvePluginStreamUrl(
        animeName: String, episode: Int, providerId: String,
        cb: (String?) -> Unit,
    ) {
        // Uses the provider for providerId, or the webview-tier provider when that id is not in
        // the map; if both lookups fail, cb gets null and the method returns before any fetch.
        val provider = pluginProviders[providerId]
            ?: pluginProviders[com.ixnonex.aniverse.plugin.StreamProviderRouter.TIER_WEBVIEW]
            ?: run { cb(null); return }
        // A Success hands its data to cb; an Error is logged with its code and message (or
        // "unknown") and turns into null for the caller.
        provider.fetchStreamUrl(animeName, episode) { result ->
            when (result) {
                is com.ixnonex.aniverse.plugin.ProviderResult.Success -> cb(result.data)
                is com.ixnonex.aniverse.plugin.ProviderResult.Error -> {
                    android.util.Log.w("PluginProvider",
                        "resolve failed [${result.code}]: ${result.message ?: "unknown"}")
                    cb(null)
                }
            }
        }
    }

    /**
     * Narrows the multi-source list to its first URL; an empty list gives null.
     */
    fun fetchStreamUrl(animeName: String, episode: Int, cb: (String?) -> Unit) {
        fetchMultiSourceStreamUrls(animeName, episode) { list -> cb(list.firstOrNull()) }
    }

    /**
     * Runs every grabber under the PREF_SOURCE_AUTO_FALLBACK setting and passes the resulting URL
     * list to cb.
     */
    fun fetchMultiSourceStreamUrls(animeName: String, episode: Int, cb: (List<String>) -> Unit) {
        fetchAllGrabbers(animeName, episode, PREF_SOURCE_AUTO_FALLBACK, cb)
    }

    /**
     * detailJob is the load in flight; detailRequest counts calls, and each coroutine keeps its
     * own number to check whether it is still the newest.
     */
    private var detailJob: Job? = null
    private var detailRequest = 0

    /**
     * Returns the launched Job, which is also stored as detailJob so the next call can cancel it.
     */
    fun openDetail(id: Int): Job {
        // Stops the previous load so it can't publish an older title over this one.
        detailJob?.cancel()
        // Example: opening id 5 makes request 1; opening id 7 next makes request 2, and from then
        // on job 1 fails every request check.
        val request = ++detailRequest
        // Reset state so old content never leaks.
        selected = null
        // Clears the old error and raises the loading flag before the cache lookup, so the screen
        // never shows the previous title's error.
        detailError = null
        detailLoading = true
        // Show cached detail immediately if available.
        MetaCache.getAnyFresh("anime:detail:$id")?.let { raw ->
            selected = AnimeCodecs.animeDecoder.decode(raw)
        }
        // Everything after this runs in viewModelScope, so it ends when the view model is cleared.
        return viewModelScope.launch {
            try {
                val detail = fetchAnimeDetail(id)
                // When the hybrid metadata fetch throws, an empty ExtendedMetadata is used and the
                // load goes on without the boost.
                val hybridBoost = runCatching {
                    com.ixnonex.aniverse.hybrid.HybridMetadataClient()
                        .fetchBoost(detail.animeInt, null)
                }.getOrDefault(com.ixnonex.aniverse.hybrid.ExtendedMetadata())
                applyHybridMeta(detail.anime, hybridBoost)
                // Switches to the IO dispatcher for the grid update, then returns to the launching
                // context.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    com.ixnonex.aniverse.catalog.DetailMetadataFetcher.tickGridInPlace(
                        listOf(detail.anime), hybridBoost)
                }
                AniverseStorage.dropAliasObjectTypeDuplicates()
                // Publishes a copy with the canonical catalog id and with the title removed from
                // the start of thesis; it is cached under the key built from detail.anime.id, and
                // when encode returns null nothing is cached but selected is still set.
                detail.anime.copy(
                    id = canonicalCatalogAnimeId(detail.anime.id),
                    thesis = detail.anime.thesis.withoutDuplicateLeadingTitle(detail.anime.title))
                    .let { AnimeCodecs.animeEncoder.encode(it)?.let { e -> MetaCache.put("anime:detail:${detail.anime.id}", e) }; selected = it }
                // Drops the loading flag once the main content is shown; the artwork, promotion
                // and prefetch steps below run without a spinner.
                detailLoading = false
                // Starts the TMDB artwork fetch on IO so it runs in parallel with the steps below;
                // it is awaited further down.
                val tmdbDeferred = async(kotlinx.coroutines.Dispatchers.IO) { fetchTmdbArtwork(detail.animeInt, realId = detail.anime.id) }
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    com.ixnonex.aniverse.catalog.DetailMetadataFetcher.tickGridInPlace(
                        listOf(detail.anime), hybridBoost)
                }
                // When the id is promoted, selected is replaced only if it still holds the
                // upgraded entry's id, and play sources are then loaded for the new id.
                com.ixnonex.aniverse.catalog.DetailIdPromoter.promoteIfChanged(
                    oldId = id, anime = detail.anime, hybrid = hybridBoost,
                    onSelected = { upgraded -> if (selected?.id == upgraded.id) selected = upgraded },
                    onAfterPromote = { upgraded -> loadPlaySources(upgraded.id) },
                )
                // Suspends until the artwork fetch finishes; a null result leaves tmdbArtworks
                // unchanged.
                val tmdb = tmdbDeferred.await()
                // The artwork is keyed by the id that was requested, not the canonical one.
                tmdb?.let { tmdbArtworks = (tmdbArtworks ?: emptyMap()) + (id to it) }
                // Prefetch the airing schedule for this title.
                com.ixnonex.aniverse.data.AiringRepository.prefetchSchedule(listOf(detail.anime))
                // Warm the poster image cache.
                detail.anime.cover.takeIf { it.isNotBlank() }?.let {
                    com.ixnonex.aniverse.api.ImageLoader.prefetch(it)
                }
                // Saves the next airing time under the requested id only when the detail has one.
                detail.anime.nextAiringAt?.let { commitNextAiringLocal(mapOf(id to it)) }
                // Watch providers in background; the UI is already shown.
                loadPlaySources(id)
            } catch (e: Exception) {
                // Only show error if we don't have cached content.
                if (selected == null && request == detailRequest) {
                    // A null exception message falls back to the fixed text.
                    detailError = e.message ?: "Failed to load details."
                }
            } finally {
                // finally also runs when the job is cancelled; the check stops a superseded job
                // from clearing the loading flag the newer request has set.
                if (request == detailRequest) detailLoading = false
            }
        }.also { detailJob = it }
    }

    /**
     * Plain maps, not Compose state, so writing to them doesn't trigger recomposition; keys are
     * the manga id and the novel slug.
     */
    val mangaDetailCache = mutableMapOf<String, CachedMangaDetail>()
    val novelDetailCache = mutableMapOf<String, CachedNovelDetail>()
    /**
     * fetchedAt defaults to the wall-clock time in milliseconds when the entry is built.
     */
    class CachedMangaDetail(
        val detail: com.ixnonex.aniverse.data.manga.MangaDetail,
        val fetchedAt: Long = System.currentTimeMillis(),
    )
    /**
     * Same shape as the manga entry, holding a novel detail.
     */
    class CachedNovelDetail(
        val detail: com.ixnonex.aniverse.data.novel.NovelDetail,
        val fetchedAt: Long = System.currentTimeMillis(),
    )

    // ===== Activity time tracking =============
    // Snapshot of the time-spent record; null until the first refresh.
    var timeSpentRecord by mutableStateOf<com.ixnonex.aniverse.data.TimeSpentRecord?>(null)
        internal set

    /**
     * Re-reads the record from storage on the calling thread, with no coroutine.
     */
    fun refreshTimeSpent() {
        timeSpentRecord = AniverseStorage.readTimeSpent()
    }

    /**
     * A snapshot list kept private; the getter below exposes it as a read-only List, so readers
     * see additions but can't add.
     */
    private val _activityMilestonesAwardedThisSession = androidx.compose.runtime.mutableStateListOf<String>()
    val activityMilestonesAwardedThisSession: List<String> get() = _activityMilestonesAwardedThisSession

    /**
     * Adds [minutes] to today's active-minute total and refreshes [timeSpentRecord].
     * Only refreshes when account creation is turned off.
     */
    fun touchActivityToday(minutes: Int = 5) {
        // The match is an exact string comparison, so any other value, including other casing,
        // records the minutes; by default a call adds 5.
        if (settings.accountCreation == "No") { refreshTimeSpent(); return }
        AniverseStorage.touchActivityToday(minutes)
        // Re-read after the write so the snapshot already includes the minutes just added.
        refreshTimeSpent()
    }

    /**
     * Records a runtime start for today. Returns false without recording when
     * account creation is turned off.
     */
    fun recordRuntimeStartToday(): Boolean {
        // Otherwise returns whatever storage reports for the recording.
        if (settings.accountCreation == "No") return false
        return AniverseStorage.recordRuntimeStart()
    }

    // ===== Current activity =========================
    var currentActivityMode by mutableStateOf<com.ixnonex.aniverse.data.CurrentActivityMode?>(null)
        private set

    /** Reloads the current activity mode and the time-spent snapshot. */
    fun refreshCurrentActivity() {
        // Both values are read straight from storage on the caller's thread.
        currentActivityMode = com.ixnonex.aniverse.data.AniverseStorage.readCurrentActivityMode()
        timeSpentRecord = AniverseStorage.readTimeSpent()
    }

    // ===== App foreground / background =======================================
    var isAppInForeground by mutableStateOf(false)
        private set

    // ===== Trailer video resolver =============
    // Maps a trailer watch URL to an internal video URI, or null when nothing matches.
    fun resolveTrailerVideo(watchUrl: String?): String? {
        // The checks run in order and the first match wins; this exact URL maps to a fixed URI
        // before either client is tried.
        if (watchUrl == "gw://bebas") return "mistik://bebas"
        // A non-blank id from the Refrexz client gives a refrex URI, and the Vodlas check is
        // skipped.
        val refrex = com.ixnonex.aniverse.api.RefrexzClient.videoIdFromUrl(watchUrl)
        if (refrex.isNotBlank()) return "refrex://$refrex"
        // The Vodlas client is tried last; a blank id there gives null.
        val vodlas = com.ixnonex.aniverse.api.VodlasClient.videoIdFromPlayerUrl(watchUrl)
        return if (vodlas.isBlank()) null else "gw://$vodlas"
    }

}
