package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.AvatarBannerRepository
import com.ixnonex.aniverse.data.CurrentActivityMode
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.config.DynamicConfigManager
import com.ixnonex.aniverse.data.manga.MangaHome
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import com.ixnonex.aniverse.notifications.ZenkaiNotificationWorker
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val storage = StorageManager(application.applicationContext)
    val supabaseRepo = SupabaseRepository()
    /**
     * This stays LoggedOut until checkExistingSession resolves. Until then, the timer treats the
     * user as anonymous.
     */
    private var authState by mutableStateOf<AuthState>(AuthState.LoggedOut) // Start logged out
    private var authError by mutableStateOf<String?>(null)
    private var authLoading by mutableStateOf(false)
    
    private var cloudProfile by mutableStateOf<CloudUserProfile?>(null)
    private var isUsernameSetupRequired by mutableStateOf(false)
    
    /**
     * Loaded from storage once. Later changes, such as the timer's mirrored totals, live only in
     * this state until saved elsewhere.
     */
    private var userProfile by mutableStateOf(storage.getUserProfile())
    private var themeSettings by mutableStateOf(storage.getThemeSettings())
    private var preferredServerId by mutableStateOf(storage.getPreferredServerId())
    
    /**
     * This is a snapshot of DynamicConfigManager taken at construction. It only changes when
     * reassigned here.
     */
    private var allProviders by mutableStateOf(DynamicConfigManager.currentProviders)
    private var subProviders by mutableStateOf(DynamicConfigManager.currentSubProviders)
    private var dubProviders by mutableStateOf(DynamicConfigManager.currentDubProviders)
    private var multiProviders by mutableStateOf(DynamicConfigManager.currentMultiProviders)
    
    private var aniListAccount by mutableStateOf(storage.getAniListAccount())
    private var malAccount by mutableStateOf(storage.getMalAccount())
    private var trackerSettings by mutableStateOf(storage.getTrackerSettings())
    private var isTrackerSyncing by mutableStateOf(false)
    private var trackerSyncMessage by mutableStateOf<String?>(null)
    
    private var communityMessages by mutableStateOf<List<com.ixnonex.aniverse.data.supabase.CommunityMessage>>(emptyList())
    private var communityProfilesMap by mutableStateOf<Map<String, CloudUserProfile>>(emptyMap())
    private var userReactionsMap by mutableStateOf<Map<String, String>>(emptyMap())
    private var isCommunityLoading by mutableStateOf(false)
    private var isSendingCommunityMessage by mutableStateOf(false)
    
    private var notifications by mutableStateOf<List<com.ixnonex.aniverse.data.supabase.AppNotification>>(emptyList())
    private var isNotificationsLoading by mutableStateOf(false)
    private var adminSearchResults by mutableStateOf<List<CloudUserProfile>>(emptyList())
    private var isAdminSearching by mutableStateOf(false)
    private var isSendingAdminNotification by mutableStateOf(false)
    
    private var welcomeConfig by mutableStateOf(storage.getWelcomeNotificationConfig())
    
    private var isUpdatingUserRoles by mutableStateOf(false)
    
    // Direct social, presence & watch time states
    private var socialUserSearchResults by mutableStateOf<List<CloudUserProfile>>(emptyList())
    private var isSocialUserSearching by mutableStateOf(false)
    
    private var activeOnlineUsers by mutableStateOf<List<com.ixnonex.aniverse.data.supabase.UserPresence>>(emptyList())
    private var isActiveUsersLoading by mutableStateOf(false)
    
    private var recentDmPartners by mutableStateOf<List<CloudUserProfile>>(emptyList())
    private var isRecentDmsLoading by mutableStateOf(false)
    
    private var directChatMessages by mutableStateOf<List<com.ixnonex.aniverse.data.supabase.DirectMessage>>(emptyList())
    private var isDirectChatLoading by mutableStateOf(false)
    private var isSendingDirectMessage by mutableStateOf(false)
    private var activeDmPartnerProfile by mutableStateOf<CloudUserProfile?>(null)
    
    /**
     * A timeframe string passed as is; "weekly" is the default.
     */
    private var watchTimeRankingTimeframe by mutableStateOf("weekly")
    private var watchTimeRankings by mutableStateOf<List<com.ixnonex.aniverse.data.supabase.WatchTimeRanking>>(emptyList())
    private var isWatchTimeRankingLoading by mutableStateOf(false)
    
    // Watch party room states
    private var activeWatchRoom by mutableStateOf<com.ixnonex.aniverse.data.supabase.WatchRoom?>(null)
    private var activeWatchRoomsList by mutableStateOf<List<com.ixnonex.aniverse.data.supabase.WatchRoom>>(emptyList())
    private var isWatchRoomLoading by mutableStateOf(false)
    private var isCreatingWatchRoom by mutableStateOf(false)
    
    private var watchRoomChatMessages by mutableStateOf<List<com.ixnonex.aniverse.data.supabase.WatchRoomChatMessage>>(emptyList())
    
    private var myCurrentActivity by mutableStateOf<String?>(null)
    private var myCurrentActivityType by mutableStateOf<String?>(null)
    private var myCurrentActivityTargetId by mutableStateOf<String?>(null)

    // Player Settings States
    private val _isAutoPlayNext = mutableStateOf(storage.isAutoPlayNext())
    var isAutoPlayNext: Boolean
        get() = _isAutoPlayNext.value
        set(value) {
            // State is updated before persisting, so the UI reflects the change even if the
            // storage write is slow.
            _isAutoPlayNext.value = value
            storage.setAutoPlayNext(value)
        }

    private val _isAutoSkipIntroOutro = mutableStateOf(storage.isAutoSkipIntroOutro())
    var isAutoSkipIntroOutro: Boolean
        get() = _isAutoSkipIntroOutro.value
        set(value) {
            _isAutoSkipIntroOutro.value = value
            storage.setAutoSkipIntroOutro(value)
        }
        
    private val _isPlayEmbed = mutableStateOf(false)
    /**
     * Unlike the two settings above, this is not persisted. It resets to false with every new
     * MainViewModel.
     */
    var isPlayEmbed: Boolean
        get() = _isPlayEmbed.value
        set(value) {
            _isPlayEmbed.value = value
        }

    /**
     * These are held by the ViewModel, so scroll positions outlive the composables that display
     * them.
     */
    val homeLazyListState = androidx.compose.foundation.lazy.LazyListState()
    val mangaLazyListState = androidx.compose.foundation.lazy.LazyListState()
    val novelLazyListState = androidx.compose.foundation.lazy.LazyListState()

    private var activeDetailAnimeId by mutableStateOf<Int?>(null)
    private var activeDetailMangaId by mutableStateOf<String?>(null)
    private var activeDetailNovelSlug by mutableStateOf<String?>(null)

    // Manga States
    private var mangaHome by mutableStateOf(MangaHome())
    private var mangaHomeLoading by mutableStateOf(false)
    private var mangaHomeError by mutableStateOf<String?>(null)

    private var mangaSearchResults by mutableStateOf<List<MangaResult>>(emptyList())
    private var mangaSearchLoading by mutableStateOf(false)

    // Manga Bookmarks & History
    private var mangaBookmarks by mutableStateOf<List<BookmarkedManga>>(emptyList())
    private var mangaHistory by mutableStateOf<List<MangaHistoryEntry>>(emptyList())

    // ── Watchtime EXP tracker ──
    val watchtimeExpTrackerMs = mutableMapOf<Int, Long>()

    // ── Novel Repository & Discovery State ──
    private val novelRepo = com.ixnonex.aniverse.data.novel.UnifiedNovelRepository()
    val downloadManager = com.ixnonex.aniverse.data.download.DownloadManager(application)
    private var activeNovelSource by mutableStateOf(com.ixnonex.aniverse.data.novel.NovelSource.NOVEL_FULL)
    
    private var novelRankings by mutableStateOf<List<CommonNovel>>(emptyList())
    private var novelPopular by mutableStateOf<List<CommonNovel>>(emptyList())
    private var novelLatest by mutableStateOf<List<CommonNovel>>(emptyList())
    private var novelLightNovels by mutableStateOf<List<CommonNovel>>(emptyList())
    private var novelHomeLoading by mutableStateOf(false)
    private var novelHomeError by mutableStateOf<String?>(null)
    private var selectedNovelGenre by mutableStateOf("All")

    private var novelSearchResults by mutableStateOf<List<CommonNovel>>(emptyList())
    private var novelSearchLoading by mutableStateOf(false)

    // ── Novel Details & Reading State ──
    private var selectedNovel by mutableStateOf<NovelDetails?>(null)
    private var novelDetailLoading by mutableStateOf(false)
    private var novelDetailError by mutableStateOf<String?>(null)
    
    private var novelChapters by mutableStateOf<List<com.ixnonex.aniverse.data.novel.ChapterItem>>(emptyList())
    /**
     * Chapter pages are 1-based; with a max of 1, only a single page is assumed until loaded.
     */
    private var novelChaptersPage by mutableStateOf(1)
    private var novelChaptersMaxPage by mutableStateOf(1)
    private var novelChaptersLoading by mutableStateOf(false)
    
    private var activeChapterContent by mutableStateOf<String?>(null)
    private var chapterContentLoading by mutableStateOf(false)
    private var chapterContentError by mutableStateOf<String?>(null)
    
    private var novelReaderSettings by mutableStateOf(com.ixnonex.aniverse.data.novel.NovelReaderSettings())
    private var novelBookmarks by mutableStateOf<Set<String>>(emptySet())
    private var novelHistory by mutableStateOf<Map<String, com.ixnonex.aniverse.data.novel.NovelReadingProgress>>(emptyMap())
    private var novelHistoryList by mutableStateOf<List<com.ixnonex.aniverse.data.novel.NovelResultWithHistory>>(emptyList())

    private var trending by mutableStateOf<List<Anime>>(emptyList())
    private var popular by mutableStateOf<List<Anime>>(emptyList())
    private var topRated by mutableStateOf<List<Anime>>(emptyList())
    private var actionAnime by mutableStateOf<List<Anime>>(emptyList())
    private var fantasyAnime by mutableStateOf<List<Anime>>(emptyList())
    private var newReleases by mutableStateOf<List<Anime>>(emptyList())
    private var upcomingAnime by mutableStateOf<List<Anime>>(emptyList())
    private var scifiAnime by mutableStateOf<List<Anime>>(emptyList())
    private var romanceAnime by mutableStateOf<List<Anime>>(emptyList())
    /**
     * This starts true so the home screen shows loading before loadInitial has run.
     */
    private var homeLoading by mutableStateOf(true)
    private var homeError by mutableStateOf<String?>(null)
    private var browse by mutableStateOf<List<Anime>>(emptyList())
    private var browsePage by mutableStateOf(1)
    private var browseLoading by mutableStateOf(false)
    private var browseError by mutableStateOf<String?>(null)
    private var homeExplore by mutableStateOf<List<Anime>>(emptyList())
    private var homeExplorePage by mutableStateOf(1)
    private var homeExploreLoading by mutableStateOf(false)
    /**
     * This starts true so the first explore page is requested.
     */
    private var homeExploreHasMore by mutableStateOf(true)
    private var airing by mutableStateOf<List<AiringItem>>(emptyList())
    private var airingLoading by mutableStateOf(true)
    private var airingError by mutableStateOf<String?>(null)
    private var selected by mutableStateOf<AnimeInfo?>(null)
    private var detailLoading by mutableStateOf(false)
    private var detailError by mutableStateOf<String?>(null)
    private var watchlist by mutableStateOf<List<AnimeInfo>>(emptyList())
    private var history by mutableStateOf<List<HistoryEntry>>(emptyList())

    // TMDB artworks cache
    private var tmdbArtworks by mutableStateOf<Map<Int, TmdbArtworks>>(emptyMap())

    // Detail caches
    private val mangaDetailCache = mutableMapOf<String, MangaDetails>()
    /**
     * Both detail caches are plain maps, not snapshot state. Writes to them do not trigger
     * recomposition.
     */
    private val novelDetailCache = mutableMapOf<String, NovelDetails>()

    /**
     * The initial value is keyed by the stored profile id. The first foreground tick replaces it
     * with the record for the auth user, or for null when logged out.
     */
    var timeSpentRecord by mutableStateOf(storage.getTimeSpentRecord(storage.getUserProfile().id))
    /**
     * Read on every tick to choose which bucket the 10 s go to and the EXP rate.
     */
    var currentActivityMode by mutableStateOf(CurrentActivityMode.EXPLORING_APP)
    /**
     * Gates all work in the timer loop. When false, no time, EXP, notification, presence or sync
     * updates happen.
     */
    var isAppInForeground by mutableStateOf(true)

    init {
        com.ixnonex.aniverse.data.mapping.AnimeMappingRepository.init(application.applicationContext)
        AvatarBannerRepository.init(application.applicationContext)
        
        viewModelScope.launch {
            delay(100)
        }
        viewModelScope.launch {
            delay(800)
        }
        refreshStorageData()
        loadInitial()
        refreshStreamingServersAndConfigs()
        checkExistingSession()
        loadNotifications()
        
        // The exception is swallowed so that failing to schedule background work cannot abort
        // ViewModel construction.
        try {
            ZenkaiNotificationWorker.enqueuePeriodicWork(application.applicationContext)
        } catch (e: Exception) {
        }
        
        // Background timer loop for watch time & passive EXP epochs
        viewModelScope.launch {
            // Counts foreground ticks only, so every cadence below is in foreground time: 6 ticks
            // is 60 s and 15 ticks is 150 s. At loopCount 30, 60 and so on, every periodic task
            // runs in the same tick.
            var loopCount = 0
            // The loop never exits on its own. It stops when viewModelScope is cancelled on clear,
            // at the delay suspension point.
            while (true) {
                kotlinx.coroutines.delay(10000) // tick every 10 seconds
                // While backgrounded, the loop keeps waking every 10 s but does nothing. No time
                // is recorded, and the counter stands still.
                if (isAppInForeground) {
                    loopCount++
                    // 1. Bump time spent and save instantly
                    val state = authState
                    val userId = if (state is AuthState.LoggedIn) state.userId else null
                    // This re-reads the stored record every tick instead of using timeSpentRecord,
                    // so storage stays the source of truth. Logged-out time is kept under a null
                    // userId, apart from any account's record.
                    val current = storage.getTimeSpentRecord(userId)
                    // The 10 here must match the delay above. Each tick is credited as exactly 10
                    // s, however long the tick really took.
                    val updated = current.addElapsed(currentActivityMode, 10) // 10 seconds
                    storage.saveTimeSpentRecord(updated, userId)
                    timeSpentRecord = updated

                    // Mirror the all-time totals into the profile
                    userProfile = userProfile.copy(
                        animeWatchSeconds = updated.allTime.animeSeconds,
                        mangaReadSeconds = updated.allTime.mangaSeconds,
                        novelReadSeconds = updated.allTime.novelSeconds,
                        appWatchSeconds = updated.allTime.appSeconds,
                        totalWatchSeconds = updated.allTime.totalSeconds
                    )

                    // 2. Every minute (loopCount % 6 == 0), add EXP passively according to activity mode
                    if (loopCount % 6 == 0) {
                        // EXP is only granted while logged in, once per foreground minute. Per
                        // foreground hour that is 1200 for anime, 900 for manga or novel, and 240
                        // for exploring.
                        if (authState is AuthState.LoggedIn) {
                            val expDelta: Long
                            val reason: String
                            // Both vals must be assigned in every branch. A new
                            // CurrentActivityMode value without a branch leaves them unassigned
                            // and fails to compile.
                            when (currentActivityMode) {
                                CurrentActivityMode.WATCHING_ANIME -> {
                                    expDelta = 20L
                                    reason = "Watching Anime"
                                }
                                CurrentActivityMode.READING_MANGA -> {
                                    expDelta = 15L
                                    reason = "Reading Manga"
                                }
                                CurrentActivityMode.READING_NOVEL -> {
                                    expDelta = 15L
                                    reason = "Reading Novel"
                                }
                                CurrentActivityMode.EXPLORING_APP -> {
                                    expDelta = 4L
                                    reason = "Active App Time"
                                }
                            }
                            addExp(expDelta, reason)
                        }
                    }

                    // 3. Refresh cloud notifications every 2.5 minutes (loopCount % 15 == 0)
                    if (loopCount % 15 == 0) {
                        loadNotifications(true)
                    }

                    // 4. Refresh Social Presence & Online Users every 2.5 minutes (loopCount % 15 == 0)
                    if (loopCount % 15 == 0) {
                        if (authState is AuthState.LoggedIn) {
                            updatePresenceHeartbeat()
                        }
                        // This runs even when logged out; only the heartbeat needs a session.
                        loadActiveOnlineUsers()
                    }

                    // 5. Sync to Supabase every minute (loopCount % 6 == 0)
                    if (loopCount % 6 == 0) {
                        // The cloud sync shares the one-minute cadence with EXP. Both fire in the
                        // same tick, with EXP first.
                        if (authState is AuthState.LoggedIn) {
                            syncTimeSpentAndReadingToCloud()
                        }
                    }
                }
            }
        }
    }

}
