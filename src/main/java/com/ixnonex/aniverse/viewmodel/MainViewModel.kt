package com.ixnonex.aniverse.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.BuildConfig
import com.ixnonex.aniverse.data.ALL_PROVIDERS
import com.ixnonex.aniverse.data.ActivityTimeStats
import com.ixnonex.aniverse.data.Airing
import com.ixnonex.aniverse.data.AniListRepository
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.AvatarBannerRepository
import com.ixnonex.aniverse.data.CurrentActivityMode
import com.ixnonex.aniverse.data.LevelAndStreakSystem
import com.ixnonex.aniverse.data.Provider
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.TimeSpentRecord
import com.ixnonex.aniverse.data.UserProfile
import com.ixnonex.aniverse.data.WatchHistoryItem
import com.ixnonex.aniverse.data.WatchlistItem
import com.ixnonex.aniverse.data.WatchlistStatus
import com.ixnonex.aniverse.data.WelcomeNotificationConfig
import com.ixnonex.aniverse.data.config.DynamicConfigManager
import com.ixnonex.aniverse.data.discord.DiscordAccount
import com.ixnonex.aniverse.data.download.DownloadManager
import com.ixnonex.aniverse.data.download.DownloadedAnimeEpisode
import com.ixnonex.aniverse.data.extractor.DirectStreamResolver
import com.ixnonex.aniverse.data.extractor.MultiAudioExtractor
import com.ixnonex.aniverse.data.extractor.MultiAudioServer
import com.ixnonex.aniverse.data.manga.MangaBookmarkItem
import com.ixnonex.aniverse.data.manga.MangaBookmarkType
import com.ixnonex.aniverse.data.manga.MangaCard
import com.ixnonex.aniverse.data.manga.MangaChapter
import com.ixnonex.aniverse.data.manga.MangaHistoryItem
import com.ixnonex.aniverse.data.manga.MangaHome
import com.ixnonex.aniverse.data.manga.MangaInfo
import com.ixnonex.aniverse.data.manga.MangaRepository
import com.ixnonex.aniverse.data.novel.NovelChapter
import com.ixnonex.aniverse.data.novel.NovelChapterContent
import com.ixnonex.aniverse.data.novel.NovelDetail
import com.ixnonex.aniverse.data.novel.NovelFireRepository
import com.ixnonex.aniverse.data.novel.NovelHistoryItem
import com.ixnonex.aniverse.data.novel.NovelItem
import com.ixnonex.aniverse.data.novel.NovelReaderSettings
import com.ixnonex.aniverse.data.novel.NovelSource
import com.ixnonex.aniverse.data.novel.UnifiedNovelRepository
import com.ixnonex.aniverse.data.supabase.AdminUserSearchResult
import com.ixnonex.aniverse.data.supabase.AppNotification
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.CloudHistoryItem
import com.ixnonex.aniverse.data.supabase.CloudProfile
import com.ixnonex.aniverse.data.supabase.CloudWatchlistItem
import com.ixnonex.aniverse.data.supabase.CommunityMessage
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import com.ixnonex.aniverse.data.supabase.WatchTogetherRoom
import com.ixnonex.aniverse.data.supabase.deleteStaleWatchTogetherRooms
import com.ixnonex.aniverse.data.supabase.getProfilesByIds
import com.ixnonex.aniverse.data.tmdb.TmdbArtwork
import com.ixnonex.aniverse.data.tracker.AniListAccount
import com.ixnonex.aniverse.data.tracker.AniListTrackerClient
import com.ixnonex.aniverse.data.tracker.MalAccount
import com.ixnonex.aniverse.data.tracker.MalTrackerClient
import com.ixnonex.aniverse.data.tracker.TrackerSettings
import com.ixnonex.aniverse.data.tracker.TrackerSyncManager
import com.ixnonex.aniverse.data.tracker.TrackerSyncResult
import com.ixnonex.aniverse.notifications.ZenkaiNotificationWorker
import com.ixnonex.aniverse.ui.theme.AnimeTheme
import com.ixnonex.aniverse.util.UserPreferences
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

/**
 * ViewModel yang menyimpan seluruh state aplikasi (UI, preferensi, pengguna).
 *
 * Screen state for the app. Each value sits in a Compose MutableState behind a property with a
 * restricted setter, so composables that read it recompose on change but only this class (or the
 * helpers in this package) can write it.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Local persistence for the profile, watchlist, history, manga and novel progress, settings
     * and time records. Most mutations here write to storage first and then reread the whole list
     * from it, so the Compose state shows exactly what storage returned rather than an in-memory
     * guess.
     */
    internal val storage = StorageManager(application)
    /**
     * Client for the cloud backend: auth, profiles, chat, notifications, rooms and uploads. Calls
     * to it run inside launched coroutines, and their failures are mostly caught and printed
     * rather than shown to the user.
     */
    internal val supabaseRepo = SupabaseRepository()
    /**
     * Built eagerly when the ViewModel is constructed, so it is usable by the extension helpers
     * in this package.
     */
    internal val repo = AniListRepository()

    /**
     * checkExistingSession replaces this with the repository's session state. Many methods read it
     * to get the user id and skip all cloud work when it is not LoggedIn, so guests still get full
     * local behaviour.
     */
    var authState by mutableStateOf<AuthState>(AuthState.LoggedOut) // Start logged out
        internal set
    /**
     * Holds a user-readable message set by the sign-in and sign-up paths; the same text is also
     * wrapped in AuthState.Error, so a screen can read either the message or the state.
     */
    var authError by mutableStateOf<String?>(null)
        internal set
    /**
     * Set to true before an email, Google or Discord sign-in or sign-up coroutine starts, so the
     * spinner appears at once; the email and Google paths clear it when their coroutine ends.
     */
    var authLoading by mutableStateOf(false)
        internal set

    /**
     * The last profile row fetched by loadCloudProfile. syncTimeSpentAndReadingToCloud reads its
     * time totals and lastActiveDate to decide which values to upload, and resetTimeSpentStats
     * zeroes its totals after a successful reset.
     */
    var cloudProfile by mutableStateOf<CloudProfile?>(null)
        internal set
    /**
     * Set after each successful sign-in when the local profile still has a blank username, and
     * cleared by submitUsername once the name is accepted and the profile update is started.
     */
    var isUsernameSetupRequired by mutableStateOf(false)
        internal set

    /**
     * Seeded from storage when the ViewModel is built. refreshStorageData, loadCloudProfile,
     * addExp and the equip, upload and privacy methods replace it, usually followed by
     * storage.saveUserProfile so disk and state match.
     */
    var userProfile by mutableStateOf(storage.getUserProfile())
        internal set
    /**
     * Each theme setter copies this value with one field changed, saves the copy and then assigns
     * it, so changing one setting never drops the others.
     */
    var themeSettings by mutableStateOf(storage.getThemeSettings())
        private set
    /**
     * Read by downloadAnimeEpisode to choose a provider when the caller passes none.
     */
    var preferredServerId by mutableStateOf(storage.getPreferredServerId())
        private set

    /**
     * The four provider lists start from DynamicConfigManager's current values;
     * refreshStreamingServersAndConfigs replaces all four together after a non-empty server fetch.
     */
    var allProviders by mutableStateOf<List<Provider>>(DynamicConfigManager.getCurrentProviders())
        private set
    var subProviders by mutableStateOf<List<Provider>>(DynamicConfigManager.getCurrentSubProviders())
        private set
    var dubProviders by mutableStateOf<List<Provider>>(DynamicConfigManager.getCurrentDubProviders())
        private set
    var multiProviders by mutableStateOf<List<Provider>>(DynamicConfigManager.getCurrentMultiProviders())
        private set

    /**
     * Stored tracker account. The connect methods set it, disconnectAniList clears it, and
     * loadCloudProfile replaces it with the account parsed from the cloud profile's JSON when one
     * is present.
     */
    var aniListAccount by mutableStateOf(storage.getAniListAccount())
        private set
    var malAccount by mutableStateOf(storage.getMalAccount())
        private set
    /**
     * Read by recordHistory: for an anime not in the watchlist, syncOnEpisodeComplete decides
     * whether a watching update still goes to the trackers.
     */
    var trackerSettings by mutableStateOf(storage.getTrackerSettings())
        private set
    /**
     * Set at the start and cleared in the finally block of each connect method and of
     * syncTrackers, so screens can show one spinner for any tracker work.
     */
    var isTrackerSyncing by mutableStateOf(false)
        private set
    /**
     * Text of the last connect, disconnect or sync outcome, including the exception message on
     * failure.
     */
    var trackerSyncMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Messages of the last loaded channel. Edit, delete and reaction toggles change this list
     * before the server answers, and successful edits and deletes replace it with a fresh fetch.
     */
    var communityMessages by mutableStateOf<List<CommunityMessage>>(emptyList())
        private set
    /**
     * Sender profiles keyed by user id. loadCommunityMessages only adds entries, so profiles
     * fetched for earlier channels stay available.
     */
    var communityProfilesMap by mutableStateOf<Map<String, CloudProfile>>(emptyMap())
        private set
    /**
     * For each message id, the emojis the current user has reacted with. Merged in on load and
     * flipped locally by toggleCommunityReaction.
     */
    var userReactionsMap by mutableStateOf<Map<String, Set<String>>>(emptyMap())
        private set
    var isCommunityLoading by mutableStateOf(false)
        private set
    var isSendingCommunityMessage by mutableStateOf(false)
        private set

    /**
     * Filled by the notification loader. Read, claim and delete actions change this list before
     * their server calls and record broadcast rows in local storage instead of on the server.
     */
    var notifications by mutableStateOf<List<AppNotification>>(emptyList())
        internal set
    var isNotificationsLoading by mutableStateOf(false)
        internal set
    var adminSearchResults by mutableStateOf<List<AdminUserSearchResult>>(emptyList())
        private set
    var isAdminSearching by mutableStateOf(false)
        private set
    var isSendingAdminNotification by mutableStateOf(false)
        private set

    /**
     * Read from storage at start and replaced by loadWelcomeTemplate whenever the cloud returns a
     * template, so the last fetched template also works offline.
     */
    var welcomeConfig by mutableStateOf(storage.getWelcomeNotificationConfig())
        private set

    /**
     * True from the moment the owner check passes until the role update result is known.
     */
    var isUpdatingUserRoles by mutableStateOf(false)
        private set

    // Direct social, presence & watch time states
    var socialUserSearchResults by mutableStateOf<List<CloudProfile>>(emptyList())
        private set
    var isSocialUserSearching by mutableStateOf(false)
        private set

    /**
     * Up to 50 profiles from fetchActiveUsers, reloaded after sign-in and on every fifteenth
     * foreground tick of the init loop.
     */
    var activeOnlineUsers by mutableStateOf<List<CloudProfile>>(emptyList())
        private set
    var isActiveUsersLoading by mutableStateOf(false)
        private set

    /**
     * Reloaded by loadRecentDmPartners, including after each direct message sent successfully.
     */
    var recentDmPartners by mutableStateOf<List<CloudProfile>>(emptyList())
        private set
    var isRecentDmsLoading by mutableStateOf(false)
        private set

    /**
     * Messages of the DM channel currently open; replaced as a whole after each load, send or
     * delete.
     */
    var directChatMessages by mutableStateOf<List<CommunityMessage>>(emptyList())
        private set
    var isDirectChatLoading by mutableStateOf(false)
        private set
    var isSendingDirectMessage by mutableStateOf(false)
        private set
    /**
     * Set by openDirectChat before the messages load, so the chat header can show the partner
     * straight away.
     */
    var activeDmPartnerProfile by mutableStateOf<CloudProfile?>(null)
        private set

    /**
     * Passed as is to fetchWatchTimeRankings; selectWatchTimeRankingTimeframe changes it and
     * reloads the list.
     */
    var watchTimeRankingTimeframe by mutableStateOf("weekly")
        private set
    var watchTimeRankings by mutableStateOf<List<CloudProfile>>(emptyList())
        private set
    var isWatchTimeRankingLoading by mutableStateOf(false)
        private set

    // Watch party room states
    var activeWatchRoom by mutableStateOf<WatchTogetherRoom?>(null)
        private set
    /**
     * Rooms whose host pinged within staleWatchRoomMs; stale rooms are deleted during the same
     * load and never appear here.
     */
    var activeWatchRoomsList by mutableStateOf<List<WatchTogetherRoom>>(emptyList())
        private set
    var isWatchRoomLoading by mutableStateOf(false)
        private set
    var isCreatingWatchRoom by mutableStateOf(false)
        private set
    // A host on the room screen pings every few seconds; ten silent minutes make the room stale.
    private val staleWatchRoomMs = 10 * 60_000L

    /**
     * Messages of the community channel named "wt_" plus the active room id; cleared whenever the
     * room is left or the active room is closed.
     */
    var watchRoomChatMessages by mutableStateOf<List<CommunityMessage>>(emptyList())
        private set

    /**
     * The activity last passed to updateCurrentActivity. updatePresenceHeartbeat resends these
     * three values unless the mode is EXPLORING_APP, and setActivityMode clears them when
     * returning to that mode.
     */
    var myCurrentActivity by mutableStateOf<String?>(null)
        private set
    var myCurrentActivityType by mutableStateOf<String?>(null)
        private set
    var myCurrentActivityTargetId by mutableStateOf<String?>(null)
        private set

    // Player Settings States
    private val _isAutoPlayNext = mutableStateOf(storage.isAutoPlayNext())
    /**
     * Backed by a private MutableState so reads recompose; the setter writes the state and storage
     * together, so the choice survives a restart.
     */
    var isAutoPlayNext: Boolean
        get() = _isAutoPlayNext.value
        set(value) {
            _isAutoPlayNext.value = value
            storage.setAutoPlayNext(value)
        }

    /**
     * Same write-through pattern as isAutoPlayNext, for the intro and outro skip setting.
     */
    private val _isAutoSkipIntroOutro = mutableStateOf(storage.isAutoSkipIntroOutro())
    var isAutoSkipIntroOutro: Boolean
        get() = _isAutoSkipIntroOutro.value
        set(value) {
            _isAutoSkipIntroOutro.value = value
            storage.setAutoSkipIntroOutro(value)
        }
        
    /**
     * Unlike the two settings above, this one is not stored: it starts false for each ViewModel
     * and the setter only changes memory.
     */
    private val _isPlayEmbed = mutableStateOf(false)
    var isPlayEmbed: Boolean
        get() = _isPlayEmbed.value
        set(value) {
            _isPlayEmbed.value = value
        }

    /**
     * Scroll states held in the ViewModel outlive the composables, so the home, manga and novel
     * lists keep their scroll position across navigation.
     */
    val homeLazyListState = androidx.compose.foundation.lazy.LazyListState()
    val mangaLazyListState = androidx.compose.foundation.lazy.LazyListState()
    val novelLazyListState = androidx.compose.foundation.lazy.LazyListState()

    /**
     * Id of the open anime detail overlay, set only through openAnimeDetail and closeAnimeDetail;
     * the manga and novel ids below have public setters as well as open and close methods.
     */
    var activeDetailAnimeId by mutableStateOf<Int?>(null)
        private set
    var activeDetailMangaId by mutableStateOf<String?>(null)
    var activeDetailNovelSlug by mutableStateOf<String?>(null)

    // Manga States
    var mangaHome by mutableStateOf(MangaHome())
        internal set
    /**
     * Internal setters let helpers in this package, such as the manga loader that loadMangaHome
     * invokes, write the manga home state.
     */
    var mangaHomeLoading by mutableStateOf(false)
        internal set
    var mangaHomeError by mutableStateOf<String?>(null)
        internal set

    /**
     * Written through searchManga, which cancels the previous search job before starting a new
     * one, so an older query is stopped when a new one is typed.
     */
    var mangaSearchResults by mutableStateOf<List<MangaCard>>(emptyList())
        internal set
    var mangaSearchLoading by mutableStateOf(false)
        internal set

    // Manga Bookmarks & History
    var mangaBookmarks by mutableStateOf<List<MangaBookmarkItem>>(emptyList())
        internal set
    /**
     * Reread from storage after each manga progress or removal call; findKnownManga and
     * getMangaHistoryItem search it.
     */
    var mangaHistory by mutableStateOf<List<MangaHistoryItem>>(emptyList())
        internal set

    // ── Watchtime EXP tracker ──
    val watchtimeExpTrackerMs = mutableMapOf<Int, Long>()

    // ── Novel Repository & Discovery State ──
    val novelRepo = UnifiedNovelRepository()
    /**
     * Its downloaded anime, manga and novel lists are the last fallback in the findKnown lookups,
     * and loadNovelChapter asks it for a downloaded chapter before going to the network.
     */
    val downloadManager = DownloadManager(application)
    /**
     * setNovelSource changes this together with novelRepo's source and reloads the home lists;
     * filterNovelsByGenre checks it to choose a NovelFire genre listing over a keyword search.
     */
    var activeNovelSource by mutableStateOf(NovelSource.NOVEL_FULL)
        internal set
    
    /**
     * Filled together with the three lists below from one novelRepo.getHome call; loadNovelHome
     * skips the fetch while rankings and popular are both non-empty, unless forced.
     */
    var novelRankings by mutableStateOf<List<NovelItem>>(emptyList())
        private set
    var novelPopular by mutableStateOf<List<NovelItem>>(emptyList())
        private set
    var novelLatest by mutableStateOf<List<NovelItem>>(emptyList())
        private set
    var novelLightNovels by mutableStateOf<List<NovelItem>>(emptyList())
        private set
    var novelHomeLoading by mutableStateOf(false)
        private set
    var novelHomeError by mutableStateOf<String?>(null)
        private set
    /**
     * Set before the filtered fetch starts, so the selected genre shows even while loading or
     * after a failed fetch.
     */
    var selectedNovelGenre by mutableStateOf("All")
        private set

    var novelSearchResults by mutableStateOf<List<NovelItem>>(emptyList())
        private set
    var novelSearchLoading by mutableStateOf(false)
        private set

    // ── Novel Details & Reading State ──
    var selectedNovel by mutableStateOf<NovelDetail?>(null)
        internal set
    /**
     * Stays false when a cached detail is shown, so the background refresh does not hide cached
     * content behind a spinner.
     */
    var novelDetailLoading by mutableStateOf(false)
        private set
    var novelDetailError by mutableStateOf<String?>(null)
        private set
    
    /**
     * Chapter list of the selected novel; loadMoreNovelChapters grows it page by page and removes
     * duplicate slugs.
     */
    var novelChapters by mutableStateOf<List<NovelChapter>>(emptyList())
        internal set
    /**
     * Last chapter page loaded. loadMoreNovelChapters stops once this reaches
     * novelChaptersMaxPage; with page 3 of 3 loaded, further calls return at once.
     */
    var novelChaptersPage by mutableStateOf(1)
        private set
    var novelChaptersMaxPage by mutableStateOf(1)
        internal set
    var novelChaptersLoading by mutableStateOf(false)
        private set
    
    /**
     * Cleared at the start of each chapter load, so the reader never shows the previous chapter
     * while the next one loads or after it fails.
     */
    var activeChapterContent by mutableStateOf<NovelChapterContent?>(null)
        private set
    var chapterContentLoading by mutableStateOf(false)
        private set
    var chapterContentError by mutableStateOf<String?>(null)
        private set
    
    /**
     * Kept in memory only; updateNovelReaderSettings replaces the whole object.
     */
    var novelReaderSettings by mutableStateOf(NovelReaderSettings())
        private set
    var novelBookmarks by mutableStateOf<Set<String>>(emptySet())
        private set
    // Slugs the novel reader's playlist button has added (in memory, like the bookmarks).
    var novelPlaylist by mutableStateOf<Set<String>>(emptySet())
        private set
    /**
     * Map from novel slug to last read chapter slug. It is rebuilt from novelHistoryList whenever
     * that list is reread, and updated directly as soon as a chapter's content loads.
     */
    var novelHistory by mutableStateOf<Map<String, String>>(emptyMap())
        internal set
    var novelHistoryList by mutableStateOf<List<NovelHistoryItem>>(emptyList())
        internal set

    /**
     * Home rows. loadHomeSections only replaces a row when its fetch returned items, so a refresh
     * that comes back empty keeps the previous row on screen.
     */
    var trending by mutableStateOf<List<Anime>>(emptyList())
        internal set
    var popular by mutableStateOf<List<Anime>>(emptyList())
        internal set
    var topRated by mutableStateOf<List<Anime>>(emptyList())
        internal set
    var actionAnime by mutableStateOf<List<Anime>>(emptyList())
        internal set
    var fantasyAnime by mutableStateOf<List<Anime>>(emptyList())
        internal set
    var newReleases by mutableStateOf<List<Anime>>(emptyList())
        internal set
    var upcomingAnime by mutableStateOf<List<Anime>>(emptyList())
        internal set
    var scifiAnime by mutableStateOf<List<Anime>>(emptyList())
        internal set
    var romanceAnime by mutableStateOf<List<Anime>>(emptyList())
        internal set
    /**
     * Starts true so the first frame shows the loading state before loadHome, started from init,
     * has run.
     */
    var homeLoading by mutableStateOf(true)
        private set
    var homeError by mutableStateOf<String?>(null)
        private set
    /**
     * Results of loadBrowse; the internal setter lets the browse helper in this package write it.
     */
    var browse by mutableStateOf<List<Anime>>(emptyList())
        internal set
    var browsePage by mutableStateOf(1)
        internal set
    var browseLoading by mutableStateOf(false)
        internal set
    var browseError by mutableStateOf<String?>(null)
        internal set
    /**
     * Empty until the first loadMoreHomeExplore call, which seeds it with the popular row and
     * appends trending pages after it.
     */
    var homeExplore by mutableStateOf<List<Anime>>(emptyList())
        private set
    var homeExplorePage by mutableStateOf(1)
        private set
    var homeExploreLoading by mutableStateOf(false)
        private set
    /**
     * Set false once a page comes back empty; nothing in this class sets it true again, so the
     * grid stops asking for more.
     */
    var homeExploreHasMore by mutableStateOf(true)
        private set
    /**
     * Starts loading like homeLoading; loadAiring fills it from fetchAiring on the IO dispatcher.
     */
    var airing by mutableStateOf<List<Airing>>(emptyList())
        private set
    var airingLoading by mutableStateOf(true)
        private set
    var airingError by mutableStateOf<String?>(null)
        private set
    /**
     * Anime shown by the detail overlay. openDetail first fills it with any known partial data and
     * then with the full detail.
     */
    var selected by mutableStateOf<Anime?>(null)
        private set
    var detailLoading by mutableStateOf(false)
        private set
    var detailError by mutableStateOf<String?>(null)
        private set
    /**
     * Private setter: each change goes through a method that writes storage and then rereads
     * storage.getWatchlist().
     */
    var watchlist by mutableStateOf<List<WatchlistItem>>(emptyList())
        private set
    var history by mutableStateOf<List<WatchHistoryItem>>(emptyList())
        private set

    // TMDB artworks cache
    var tmdbArtworks by mutableStateOf<Map<Int, TmdbArtwork>>(emptyMap())
        private set

    // Detail caches
    internal val mangaDetailCache = mutableMapOf<String, CachedMangaDetail>()
    /**
     * Keyed by novel slug. loadNovelDetail shows a hit at once and still starts a fresh fetch; the
     * manga map above holds CachedMangaDetail entries.
     */
    internal val novelDetailCache = mutableMapOf<String, CachedNovelDetail>()

    /**
     * Seeded from the record stored for the stored profile's id. The init loop, loadCloudProfile
     * and resetTimeSpentStats replace it.
     */
    var timeSpentRecord by mutableStateOf(storage.getTimeSpentRecord(storage.getUserProfile().id))
        internal set
    /**
     * Chooses which time bucket each ten-second tick adds to and how much passive EXP each
     * foreground minute earns.
     */
    var currentActivityMode by mutableStateOf(CurrentActivityMode.EXPLORING_APP)
        private set
    /**
     * Starts true. The init loop counts time and runs its refreshes only while this is true, and
     * setAppForeground changes it.
     */
    var isAppInForeground by mutableStateOf(true)
        private set

    // Shell state the app's back handler resets when it leaves a player, reader or detail.
    var playerPosition by mutableStateOf(0f)
    var playerDuration by mutableStateOf(0f)
    var isTorrentPlaying by mutableStateOf(false)
    var isMangaChapterReaderOpen by mutableStateOf(false)
    var isNovelChapterReaderOpen by mutableStateOf(false)
    var activeDetailNovelSource by mutableStateOf<String?>(null)

    /** Avatar and banner upload progress, as the upload functions report it. */
    data class CommunityUploadState(val avatarUploadStatus: String? = null, val bannerUploadStatus: String? = null)
    /**
     * Each upload step writes one field with copy, so avatar and banner statuses never overwrite
     * each other.
     */
    private val _community = mutableStateOf(CommunityUploadState())
    val community: CommunityUploadState get() = _community.value

    /** Size of the watch history after the last cloud pull. */
    val animeWatchedCount = mutableIntStateOf(0)

    /**
     * Fetches provider lists and worker configs in two separate try blocks, so a failed server
     * fetch does not stop the config fetch. An empty result leaves DynamicConfigManager and the
     * four provider states unchanged; after a non-empty update the states are read back from the
     * manager rather than built from the fetched list.
     */
    fun refreshStreamingServersAndConfigs() {
        viewModelScope.launch {
            try {
                val list = supabaseRepo.fetchStreamingServers()
                if (list.isNotEmpty()) {
                    com.ixnonex.aniverse.data.config.DynamicConfigManager.updateProviders(list)
                    allProviders = com.ixnonex.aniverse.data.config.DynamicConfigManager.getCurrentProviders()
                    subProviders = com.ixnonex.aniverse.data.config.DynamicConfigManager.getCurrentSubProviders()
                    dubProviders = com.ixnonex.aniverse.data.config.DynamicConfigManager.getCurrentDubProviders()
                    multiProviders = com.ixnonex.aniverse.data.config.DynamicConfigManager.getCurrentMultiProviders()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val configsMap = supabaseRepo.fetchWorkerConfigs()
                if (configsMap.isNotEmpty()) {
                    com.ixnonex.aniverse.data.config.DynamicConfigManager.updateWorkerConfigs(configsMap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    // Unread notifications addressed to the current user or broadcast to everyone (no or blank user id).
    val unreadNotificationsCount: Int
        get() {
            // A session id wins, otherwise the local profile id is used. Example: a user with two
            // unread broadcasts, one unread note for themselves and one unread note for another id
            // gets 3.
            val currentUserId = (authState as? AuthState.LoggedIn)?.userId ?: userProfile.id
            return notifications.count { 
                !it.isRead && (it.userId == null || it.userId.isBlank() || it.userId == currentUserId) 
            }
        }


    // ---- detail overlays ----

    fun openAnimeDetail(id: Int) {
        // Sets the overlay id before loading, so the overlay opens at once with whatever
        // openDetail can take from lists already in memory.
        activeDetailAnimeId = id
        openDetail(id)
    }
    /**
     * Only clears the id; selected keeps the last anime, which lets openDetail return early if the
     * same anime is opened again.
     */
    fun closeAnimeDetail() {
        activeDetailAnimeId = null
    }

    /**
     * Opening a manga only records the id; unlike the anime and novel versions, no load starts
     * here.
     */
    fun openMangaDetail(id: String) { activeDetailMangaId = id }
    fun closeMangaDetail() { activeDetailMangaId = null }

    /**
     * Sets the slug and starts loadNovelDetail, which shows a cached detail at once when one
     * exists.
     */
    fun openNovelDetail(slug: String) {
        activeDetailNovelSlug = slug
        loadNovelDetail(slug)
    }
    fun closeNovelDetail() { activeDetailNovelSlug = null }

    // What the app refreshes each time it comes back to the foreground.
    fun fetchSocialNotifications() = loadNotifications(isSilent = true)
    fun loadCommunityPosts() = loadCommunityMessages("general")
    fun loadNovels() = loadNovelHome()
    fun loadEvents() = loadActiveWatchRooms()

    /**
     * Calls with the current value return at once, so each transition acts only once. Going to the
     * background marks the user inactive and pushes time and reading stats; coming back sends a
     * presence heartbeat. Both remote steps need a session.
     */
    fun setAppForeground(isInForeground: Boolean) {
        if (isAppInForeground == isInForeground) return
        isAppInForeground = isInForeground
        val currentUserId = (authState as? AuthState.LoggedIn)?.userId
        if (!isInForeground) {
            if (currentUserId != null) {
                // The inactive update and the stats push share one IO coroutine; a failed update
                // is ignored and the push still runs.
                viewModelScope.launch(Dispatchers.IO) {
                    try {
                        supabaseRepo.updateUserActivity(currentUserId, null, null, null, false)
                    } catch (_: Exception) {}
                    syncTimeSpentAndReadingToCloud()
                }
            }
        } else {
            if (currentUserId != null) {
                updatePresenceHeartbeat()
            }
        }
    }

    /**
     * Returning to EXPLORING_APP clears the three activity fields and pushes nulls through
     * updateCurrentActivity. Other modes keep whatever activity was set last, which
     * updatePresenceHeartbeat then reports.
     */
    fun setActivityMode(mode: CurrentActivityMode) {
        currentActivityMode = mode
        if (mode == CurrentActivityMode.EXPLORING_APP) {
            myCurrentActivity = null
            myCurrentActivityType = null
            myCurrentActivityTargetId = null
            updateCurrentActivity(null, null, null)
        }
    }

    /**
     * Skipped in the background or without a session. While exploring, nulls are sent instead of
     * the stored activity, and the last argument is true where the background path in
     * setAppForeground passes false.
     */
    fun updatePresenceHeartbeat() {
        if (!isAppInForeground) return
        val currentUserId = (authState as? AuthState.LoggedIn)?.userId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val actName = if (currentActivityMode == CurrentActivityMode.EXPLORING_APP) null else myCurrentActivity
                val actType = if (currentActivityMode == CurrentActivityMode.EXPLORING_APP) null else myCurrentActivityType
                val actTarget = if (currentActivityMode == CurrentActivityMode.EXPLORING_APP) null else myCurrentActivityTargetId
                supabaseRepo.updateUserActivity(currentUserId, actName, actType, actTarget, true)
            } catch (_: Exception) {}
        }
    }

    /**
     * Returns early for ids already in the map, placeholders included. The lookup runs on IO and
     * the map is replaced by a new one, so Compose sees the change.
     */
    fun loadTmdbArtwork(anime: Anime) {
        if (tmdbArtworks.containsKey(anime.id)) return
        viewModelScope.launch {
            try {
                val artwork = withContext(Dispatchers.IO) {
                    artworkLookup(anime)
                }
                // A null lookup stores the same placeholder as a thrown error: id 0, empty title
                // and no images.
                tmdbArtworks = tmdbArtworks + (anime.id to (artwork ?: TmdbArtwork(0, "", null, null)))
            } catch (_: Exception) {
                tmdbArtworks = tmdbArtworks + (anime.id to TmdbArtwork(0, "", null, null))
            }
        }
    }

    // ── Multi-Audio Extraction ──────────────────────────────────────────────
    suspend fun getMultiAudioServers(anilistId: Int, episode: Int, title: String): List<MultiAudioServer> {
        // Thin suspend pass-through; the caller's coroutine waits for the extraction.
        return MultiAudioExtractor.extractServers(anilistId, episode, title)
    }

    /**
     * Reloads all lists and settings from storage, then runs the daily streak check on the stored
     * profile. The streak's EXP is added, and the profile saved, only when the check reports a new
     * day; otherwise the recomputed fields reach state but not disk.
     */
    fun refreshStorageData() {
        watchlist     = storage.getWatchlist()
        history       = storage.getHistory()
        mangaBookmarks = storage.getMangaBookmarks()
        mangaHistory   = storage.getMangaHistory()
        novelHistoryList = storage.getNovelHistory()
        // Built from the list read on the line above, so the slug map and the history list come
        // from the same storage read.
        novelHistory   = novelHistoryList.associate { it.slug to it.lastChapterSlug }
        var profile = storage.getUserProfile()

        // 1. Evaluate daily streak
        val engine = LevelAndStreakSystem
        val streakResult = engine.evaluateDailyStreak(
            profile.lastActiveDate,
            profile.streakCount,
            profile.longestStreak
        )

        // 2. Calculate total EXP and level (adding the earned exp on a new day)
        val addedExp = if (streakResult.isNewDay) streakResult.earnedExp else 0L
        val newExp = profile.exp + addedExp
        val newLevel = engine.calculateLevel(newExp)
        val defaultRank = engine.getDefaultOtakuRank(newLevel)

        // Keep player custom ranks, upgrade default/old titles automatically
        val newOtakuRank = if (profile.otakuRank == "Genin" || profile.otakuRank == "Novice" || profile.otakuRank.isBlank()) {
            defaultRank
        } else {
            profile.otakuRank
        }

        // All streak fields come from the evaluation even on the same day; they are written to
        // disk only by the save below.
        profile = profile.copy(
            exp = newExp,
            level = newLevel,
            otakuRank = newOtakuRank,
            streakCount = streakResult.newStreak,
            longestStreak = streakResult.newLongest,
            lastActiveDate = streakResult.todayStr
        )

        // Write back to local disk if streak or exp was modified
        if (streakResult.isNewDay) {
            storage.saveUserProfile(profile)
        }

        userProfile      = profile
        themeSettings    = storage.getThemeSettings()
        
        preferredServerId = storage.getPreferredServerId()
    }

    // ── Init ──────────────────────────────────────────────────────
    private var isInitialLoaded = false

    /**
     * Runs the home and airing loads once per ViewModel; later refreshes call loadHome or
     * loadAiring directly.
     */
    fun loadInitial() {
        if (isInitialLoaded) return
        isInitialLoaded = true
        loadHome()
        loadAiring()
    }

    /**
     * Returns the Job so callers can wait for it. The nested try lets the finally clear
     * homeLoading whether the sections load, fall back to TMDB or throw. Message rules: nothing in
     * trending and popular gives the offline text, fallback data gives the TMDB notice, otherwise
     * no error.
     */
    fun loadHome(): Job = viewModelScope.launch {
        homeLoading = true
        homeError = null
        // Set when the home sections had to fall back to TMDB data
        val usedFallback = Ref.BooleanRef()
        try {
            try {
                // supervisorScope keeps one failing async from cancelling the others on its own,
                // but an exception rethrown by an await ends the block before any row is assigned,
                // and the catch below then chooses the message.
                supervisorScope {
                    // Loads the home sections and sets usedFallback when TMDB data was used
                    loadHomeSections(this, usedFallback)
                }
                if (trending.isEmpty() && popular.isEmpty()) {
                    homeError = "No internet connection. Check your network and retry."
                } else if (usedFallback.element) {
                    homeError = "AniList is unavailable \u2014 showing backup data via TMDB"
                } else {
                    homeError = null
                }
                // Artwork is requested only for the first six trending titles, after the message
                // has been settled.
                trending.take(6).forEach { loadTmdbArtwork(it) }
            } catch (e: Exception) {
                // A thrown error only becomes the message when there is no trending data; with
                // older rows still on screen it is dropped.
                if (trending.isEmpty()) {
                    homeError = e.message?.take(120) ?: "Something went wrong. Please check your connection and retry."
                }
            }
        } finally {
            homeLoading = false
        }
    }

    /**
     * Holds the latest browse load; loadBrowse cancels it first, so a filter change stops the
     * older request.
     */
    private var browseJob: Job? = null

    /**
     * Guarded by the loading flag and hasMore, so scroll callbacks arriving while a page loads are
     * ignored. The counter starts at 1 for the seeded grid, so the first call fetches trending
     * page 2 with 20 items per page.
     */
    fun loadMoreHomeExplore() {
        if (homeExploreLoading || !homeExploreHasMore) return
        viewModelScope.launch {
            homeExploreLoading = true
            try {
                val nextPage = homeExplorePage + 1
                val more = repo.list("TRENDING_DESC", nextPage, 20)
                if (more.isEmpty()) {
                    homeExploreHasMore = false
                } else {
                    // Appends to what the grid shows (popular at first), no id twice: rows are keyed by id.
                    homeExplore = (homeExplore.ifEmpty { popular } + more).distinctBy { it.id }
                    // The page counter only moves on a non-empty page, so a failed page is
                    // requested again next time.
                    homeExplorePage = nextPage
                }
            } catch (e: Exception) {
                // A failed page leaves the current list unchanged. The loading flag stays set a
                // moment longer, so the grid's retry at the end of the list is not sent at once.
                delay(2_000L)
            } finally {
                homeExploreLoading = false
            }
        }
    }

    /**
     * Public entry point with defaults; the overload it launches takes the same values in a
     * different order, so a change to either signature must keep the mapping on the call below
     * right.
     */
    fun loadBrowse(
        page: Int = 1,
        search: String = "",
        genre: String? = null,
        status: String? = null,
        sort: String = "Popular",
        year: Int? = null,
        format: String? = null,
        isTmdbSource: Boolean = false
    ) {
        browseJob?.cancel()
        browseJob = viewModelScope.launch {
            loadBrowse(search, page, sort, isTmdbSource, genre, year, format, status)
        }
    }

    /**
     * Same shape as loadHome: flags set, fetch on IO, message on failure, loading cleared in
     * finally. A failure leaves the previous airing list in place.
     */
    fun loadAiring(): Job = viewModelScope.launch {
        airingLoading = true
        airingError = null
        try {
            airing = withContext(Dispatchers.IO) {
                fetchAiring()
            }
        } catch (e: Exception) {
            airingError = e.message ?: "Could not load upcoming airing anime."
        } finally {
            airingLoading = false
        }
    }

    /**
     * Searches memory in a fixed order: the selected anime, each home row, browse, explore,
     * airing, then history, watchlist and downloads, which are turned into partial Anime objects.
     * The first match wins, so a full entry from a row is preferred to the thinner history copy.
     * Returns null when the id is nowhere.
     */
    fun findKnownAnime(id: Int): Anime? =
        selected?.takeIf { it.id == id }
            ?: trending.firstOrNull { it.id == id }
            ?: popular.firstOrNull { it.id == id }
            ?: topRated.firstOrNull { it.id == id }
            ?: newReleases.firstOrNull { it.id == id }
            ?: upcomingAnime.firstOrNull { it.id == id }
            ?: actionAnime.firstOrNull { it.id == id }
            ?: fantasyAnime.firstOrNull { it.id == id }
            ?: scifiAnime.firstOrNull { it.id == id }
            ?: romanceAnime.firstOrNull { it.id == id }
            ?: browse.firstOrNull { it.id == id }
            ?: homeExplore.firstOrNull { it.id == id }
            ?: airing.firstOrNull { it.anime.id == id }?.anime
            ?: history.find { it.animeId == id }?.let {
                // History rows have no score or genres, so those stay empty until the full detail
                // replaces this object.
                Anime(id = it.animeId, title = it.title, cover = it.cover, banner = it.banner, episodes = it.totalEpisodes, score = null, genres = emptyList())
            }
            ?: watchlist.find { it.animeId == id }?.let {
                Anime(id = it.animeId, title = it.title, cover = it.cover, banner = it.banner, episodes = it.episodes, score = it.score, genres = it.genres)
            }
            ?: downloadManager.downloadedAnime.value.find { it.animeId == id }?.let {
                // Downloads keep a single image, so it fills both cover and banner.
                Anime(id = it.animeId, title = it.title, cover = it.cover, banner = it.cover, episodes = it.episodesCount, score = null, genres = emptyList())
            }

    /**
     * Joins home sections, search results, bookmarks, history and downloads into one list and
     * returns the first card that matches, in that order. Bookmarks, history and downloads carry
     * only id, title, poster and, except downloads, type. Blank card ids are skipped for the
     * containment test.
     */
    fun findKnownManga(mangaId: String): MangaCard? {
        val pools = listOf(
            mangaHome.trending,
            mangaHome.latest,
            mangaHome.newRelease,
            mangaSearchResults,
            mangaBookmarks.map { MangaCard(it.mangaId, it.title, it.poster, it.type) },
            mangaHistory.map { MangaCard(it.mangaId, it.title, it.poster, it.type) },
            downloadManager.downloadedManga.value.map { MangaCard(it.mangaId, it.title, it.poster) }
        ).flatten()
        // Exact id match, or a known id contained in the requested one.
        return pools.firstOrNull { card ->
            card.id == mangaId ||
                (card.id.isNotBlank() && mangaId.contains(card.id))
        }
    }

    /**
     * Same match rule as findKnownManga over rankings, popular, latest, light novels, search
     * results, history and downloads; the last two yield items with slug, title and cover only.
     */
    fun findKnownNovel(slug: String): NovelItem? = (
        novelRankings +
            novelPopular +
            novelLatest +
            novelLightNovels +
            novelSearchResults +
            novelHistoryList.map { NovelItem(it.slug, it.title, it.cover) } +
            downloadManager.downloadedNovels.value.map { NovelItem(it.novelSlug, it.title, it.cover) }
        )
        .firstOrNull { it.slug == slug || (it.slug.isNotBlank() && slug.contains(it.slug)) }

    // The id of the last detail asked for: an older load that ends later leaves the state alone.
    private var detailRequestId = 0

    /**
     * Returns early when this anime is already selected. Otherwise it records the request id,
     * shows known partial data, and shows the spinner only if nothing was found. The full detail
     * is applied only while this is still the latest request, so opening B while A loads keeps B;
     * an error shows only when no data for this id is visible.
     */
    fun openDetail(id: Int): Job = viewModelScope.launch {
        if (selected?.id == id) return@launch
        detailRequestId = id
        // Optimistically show any known anime metadata instantly, then refresh full details.
        findKnownAnime(id)?.let { selected = it }
        // Example: an id found in trending shows at once with detailLoading false; an unknown id
        // leaves the previous anime selected and sets detailLoading true.
        detailLoading = selected?.id != id
        detailError = null
        try {
            val loaded = repo.detail(id)
            if (detailRequestId == id) selected = loaded
        } catch (e: Exception) {
            if (selected?.id != id && detailRequestId == id) {
                detailError = e.message ?: "Could not load anime details."
            }
        } finally {
            if (detailRequestId == id) detailLoading = false
        }
    }

    fun isInWatchlist(animeId: Int): Boolean = watchlist.any { it.animeId == animeId }

    fun getWatchlistItem(animeId: Int): WatchlistItem? = watchlist.find { it.animeId == animeId }

    fun getWatchlistStatus(animeId: Int): WatchlistStatus? = getWatchlistItem(animeId)?.watchlistStatus

    /**
     * ALL counts everything; other statuses count matching items. With 3 watching and 2 completed,
     * ALL gives 5 and COMPLETED gives 2.
     */
    fun getWatchlistCount(status: WatchlistStatus): Int =
        if (status == WatchlistStatus.ALL) watchlist.size else watchlist.count { it.watchlistStatus == status }

    /**
     * Reads membership before toggling, to know which remote call to make: a removal deletes from
     * the cloud and trackers, an add uploads the new item. Returns whatever
     * storage.toggleWatchlist returns.
     */
    fun toggleWatchlist(anime: Anime, defaultStatus: WatchlistStatus = WatchlistStatus.PLAN_TO_WATCH): Boolean {
        val wasInWatchlist = isInWatchlist(anime.id)
        val result = storage.toggleWatchlist(anime, defaultStatus.id)
        // Must come before the sync calls, which look the item up in this list and send nothing if
        // it is absent.
        watchlist = storage.getWatchlist()

        if (wasInWatchlist) {
            deleteWatchlistItemFromCloud(anime.id)
            deleteWatchlistItemFromTrackers(anime.id, anime.idMal)
        } else {
            syncWatchlistItemToCloud(anime.id)
            syncWatchlistItemToTrackers(anime.id, anime.idMal)
        }
        return result
    }

    /**
     * This overload hands storage the whole Anime and passes its MAL id to the trackers; the
     * id-only overload below passes no MAL id.
     */
    fun setWatchlistStatus(anime: Anime, status: WatchlistStatus) {
        storage.setWatchlistStatus(anime.id, status.id, anime)
        watchlist = storage.getWatchlist()
        syncWatchlistItemToCloud(anime.id)
        syncWatchlistItemToTrackers(anime.id, anime.idMal)
    }

    fun setWatchlistStatus(animeId: Int, status: WatchlistStatus) {
        storage.setWatchlistStatus(animeId, status.id)
        watchlist = storage.getWatchlist()
        syncWatchlistItemToCloud(animeId)
        syncWatchlistItemToTrackers(animeId)
    }

    /**
     * Deletes locally, then in the cloud and on the trackers; no MAL id is known here, so only the
     * AniList id is passed.
     */
    fun removeFromWatchlist(animeId: Int) {
        storage.removeFromWatchlist(animeId)
        watchlist = storage.getWatchlist()
        deleteWatchlistItemFromCloud(animeId)
        deleteWatchlistItemFromTrackers(animeId)
    }

    /**
     * Storage does the increment; the cloud and tracker pushes read the new progress from the
     * reread list.
     */
    fun incrementWatchlistProgress(animeId: Int) {
        storage.incrementWatchlistProgress(animeId)
        watchlist = storage.getWatchlist()
        syncWatchlistItemToCloud(animeId)
        syncWatchlistItemToTrackers(animeId)
    }

    /**
     * Every parameter defaults to null and goes straight to storage.setWatchlistDetails, followed
     * by the same cloud and tracker pushes as a status change.
     */
    fun updateWatchlistDetails(
        animeId: Int,
        status: WatchlistStatus? = null,
        progressEpisode: Int? = null,
        customTags: List<String>? = null,
        anime: Anime? = null
    ) {
        storage.setWatchlistDetails(animeId, status?.id, progressEpisode, customTags, anime)
        watchlist = storage.getWatchlist()
        syncWatchlistItemToCloud(animeId)
        syncWatchlistItemToTrackers(animeId, anime?.idMal)
    }

    /**
     * Unknown anime and duplicate tags are ignored. Tag edits are not pushed here; the tags travel
     * with the next item upload or full syncToCloud, which both include customTags.
     */
    fun addWatchlistCustomTag(animeId: Int, tag: String) {
        val item = getWatchlistItem(animeId) ?: return
        if (tag !in item.customTags) {
            storage.setWatchlistDetails(animeId, customTags = item.customTags + tag)
            watchlist = storage.getWatchlist()
        }
    }

    /**
     * Removing a tag that is not present still writes the same list back.
     */
    fun removeWatchlistCustomTag(animeId: Int, tag: String) {
        val item = getWatchlistItem(animeId) ?: return
        storage.setWatchlistDetails(animeId, customTags = item.customTags.filterNot { it == tag })
        watchlist = storage.getWatchlist()
    }

    /**
     * Saves playback progress, rereads history and watchlist, and uploads the history entry. An
     * anime in the watchlist syncs through the normal item path; any other only reaches the
     * trackers when syncOnEpisodeComplete is on, as status watching with this episode as progress.
     */
    fun recordHistory(anime: Anime, episode: Int, positionMs: Long = 0, durationMs: Long = 0) {
        storage.recordProgress(anime, episode, positionMs, durationMs)
        history = storage.getHistory()
        watchlist = storage.getWatchlist()
        syncHistoryItemToCloud(anime.id)
        
        if (isInWatchlist(anime.id)) {
            syncWatchlistItemToCloud(anime.id)
            syncWatchlistItemToTrackers(anime.id, anime.idMal)
        } else if (trackerSettings.syncOnEpisodeComplete) {
            viewModelScope.launch {
                TrackerSyncManager.pushWatchlistUpdate(
                    storage = storage,
                    animeId = anime.id,
                    malId = anime.idMal,
                    status = "watching",
                    progress = episode,
                    score = anime.score?.toDouble()
                )
            }
        }
        
        // Accrue watchtime EXP (20 EXP per 1 minute)
        if (positionMs > 0 && authState is AuthState.LoggedIn) {
            val animeId = anime.id
            val lastTrackedMs = watchtimeExpTrackerMs[animeId] ?: 0L
            val diffMs = positionMs - lastTrackedMs
            // Whole minutes since the last credited position; the tracker moves by exactly those
            // minutes, so leftover seconds carry over. Example: last 0 and position 150000 ms give
            // 2 minutes, 40 EXP and a tracker of 120000. Seeking backwards gives a negative
            // difference and earns nothing.
            val diffMins = diffMs / 60000L
            if (diffMins >= 1L) {
                watchtimeExpTrackerMs[animeId] = lastTrackedMs + (diffMins * 60000L)
                val earned = diffMins * 20L
                addExp(earned, "Watchtime: ${diffMins}m of ${anime.title}")
            }
        }
    }

    fun getSavedPosition(animeId: Int, episode: Int): Long = storage.getEpisodePosition(animeId, episode)

    /**
     * Removes the entry from local storage and state only; no cloud call is made.
     */
    fun removeHistory(animeId: Int) {
        storage.removeHistory(animeId)
        history = storage.getHistory()
    }
    /**
     * Any failure gives an empty list, so callers see no results rather than an error.
     */
    suspend fun searchAniListAnime(query: String): List<Anime> = withContext(Dispatchers.IO) {
        runCatching {
            repo.list(page = 1, perPage = 20, search = query)
        }.getOrDefault(emptyList())
    }

    /**
     * Looks the item up when the coroutine runs, so it sends the latest stored status, progress
     * and score; an item missing by then sends nothing.
     */
    fun syncWatchlistItemToTrackers(animeId: Int, malId: Int? = null) {
        viewModelScope.launch {
            val item = getWatchlistItem(animeId) ?: return@launch
            TrackerSyncManager.pushWatchlistUpdate(
                storage = storage,
                animeId = animeId,
                malId = malId,
                status = item.status,
                progress = item.progressEpisode,
                score = item.score?.toDouble()
            )
        }
    }

    fun deleteWatchlistItemFromTrackers(animeId: Int, malId: Int? = null) {
        viewModelScope.launch {
            TrackerSyncManager.pushWatchlistDelete(
                storage = storage,
                animeId = animeId,
                malId = malId
            )
        }
    }

    /**
     * Skipped without a session. disconnectAniList calls this with null, and the sign-in helpers
     * receive the account and session state together.
     */
    fun pushAniListSyncToCloud(account: AniListAccount?) {
        val authenticatedState = authState as? AuthState.LoggedIn ?: return
        viewModelScope.launch {
            aniListSyncPush(
                account = account,
                model = this@MainViewModel,
                state = authenticatedState
            )
        }
    }

    fun pushMalSyncToCloud(account: MalAccount?) {
        val authenticatedState = authState as? AuthState.LoggedIn ?: return
        viewModelScope.launch {
            malSyncPush(
                account = account,
                model = this@MainViewModel,
                state = authenticatedState
            )
        }
    }

    /**
     * Fetches the viewer for the trimmed token, stores the account, pushes it to the cloud profile
     * and starts a full tracker pull. On failure the same message goes to trackerSyncMessage and
     * to onComplete.
     */
    fun handleAniListAuthToken(token: String, onComplete: ((Boolean, String) -> Unit)? = null) {
        viewModelScope.launch {
            isTrackerSyncing = true
            try {
                val account = AniListTrackerClient.fetchViewer(token.trim())
                storage.saveAniListAccount(account)
                aniListAccount = account
                trackerSyncMessage = "Connected to AniList as ${account.username}"
                pushAniListSyncToCloud(account)
                syncTrackers()
                onComplete?.invoke(true, "Connected to AniList as ${account.username}")
            } catch (e: Exception) {
                Log.e("MainViewModel", "AniList auth failed", e)
                val message = "AniList connection error: ${e.message}"
                trackerSyncMessage = message
                onComplete?.invoke(false, message)
            } finally {
                isTrackerSyncing = false
            }
        }
    }

    /**
     * Same flow as the token path but looks the user up by name; the success text in state differs
     * from the one given to the callback.
     */
    fun connectAniListByUsername(username: String, onComplete: ((Boolean, String) -> Unit)? = null) {
        viewModelScope.launch {
            isTrackerSyncing = true
            try {
                val account = AniListTrackerClient.fetchUserByUsername(username)
                storage.saveAniListAccount(account)
                aniListAccount = account
                trackerSyncMessage = "Imported AniList user @${account.username}"
                pushAniListSyncToCloud(account)
                syncTrackers()
                onComplete?.invoke(true, "Imported AniList profile for @${account.username}")
            } catch (e: Exception) {
                Log.e("MainViewModel", "AniList username import failed", e)
                val message = "AniList import failed: ${e.message}"
                trackerSyncMessage = message
                onComplete?.invoke(false, message)
            } finally {
                isTrackerSyncing = false
            }
        }
    }

    /**
     * MAL counterpart of the AniList token path; the token is trimmed before the viewer fetch.
     */
    fun handleMalAuthToken(token: String, onComplete: ((Boolean, String?) -> Unit)? = null) {
        viewModelScope.launch {
            isTrackerSyncing = true

            try {
                val cleanToken = token.trim()
                val account = MalTrackerClient.fetchViewer(cleanToken)
                storage.saveMalAccount(account)
                malAccount = account

                trackerSyncMessage = "Connected to MyAnimeList as ${account.username}"

                pushMalSyncToCloud(account)
                syncTrackers()
                onComplete?.invoke(true, "Connected to MyAnimeList as ${account.username}")
            } catch (e: Exception) {
                Log.e("MainViewModel", "MAL auth token failed", e)
                val message = "MAL connection error: ${e.message}"
                trackerSyncMessage = message

                onComplete?.invoke(false, message)
            } finally {
                isTrackerSyncing = false

            }
        }
    }

    /**
     * Exchanges an authorization code for an account instead of taking a token; every step after
     * that matches handleMalAuthToken.
     */
    fun handleMalAuthCode(code: String, onComplete: ((Boolean, String?) -> Unit)? = null) {
        viewModelScope.launch {
            isTrackerSyncing = true

            try {
                val account = MalTrackerClient.exchangeCodeForToken(code)
                storage.saveMalAccount(account)
                malAccount = account

                trackerSyncMessage = "Connected to MyAnimeList as ${account.username}"

                pushMalSyncToCloud(account)
                syncTrackers()
                onComplete?.invoke(true, "Connected to MyAnimeList as ${account.username}")
            } catch (e: Exception) {
                Log.e("MainViewModel", "MAL auth failed", e)
                val message = "MAL connection error: ${e.message}"
                trackerSyncMessage = message

                onComplete?.invoke(false, message)
            } finally {
                isTrackerSyncing = false

            }
        }
    }

    /**
     * Username import for MAL; the account it returns is stored, pushed and followed by a tracker
     * pull like one from a token.
     */
    fun connectMalByUsername(username: String, onComplete: ((Boolean, String?) -> Unit)? = null) {
        viewModelScope.launch {
            isTrackerSyncing = true

            try {
                val account = MalTrackerClient.fetchUserByUsername(username)
                storage.saveMalAccount(account)
                malAccount = account

                trackerSyncMessage = "Imported MyAnimeList user @${account.username}"

                pushMalSyncToCloud(account)
                syncTrackers()
                onComplete?.invoke(true, "Imported MAL profile for @${account.username}")
            } catch (e: Exception) {
                Log.e("MainViewModel", "MAL username import failed", e)
                val message = "MAL import failed: ${e.message}"
                trackerSyncMessage = message

                onComplete?.invoke(false, message)
            } finally {
                isTrackerSyncing = false

            }
        }
    }

    /**
     * Clears the stored account and state and pushes null to the cloud profile; watchlist entries
     * pulled earlier remain in storage.
     */
    fun disconnectAniList() {
        storage.saveAniListAccount(null)
        aniListAccount = null

        pushAniListSyncToCloud(null)
        trackerSyncMessage = "Disconnected from AniList"

    }

    fun disconnectMal() {
        storage.saveMalAccount(null)
        malAccount = null

        pushMalSyncToCloud(null)
        trackerSyncMessage = "Disconnected from MyAnimeList"

    }

    fun updateTrackerSettings(settings: TrackerSettings) {
        storage.saveTrackerSettings(settings)
        trackerSettings = settings

    }

    /**
     * Pulls from the trackers into storage, then rereads watchlist, history, both accounts and
     * settings, since the pull works on storage rather than on this state. onComplete is called
     * only on success.
     */
    fun syncTrackers(onComplete: ((TrackerSyncResult) -> Unit)? = null) {
        viewModelScope.launch {
            isTrackerSyncing = true

            try {
                val result = TrackerSyncManager.pullFromTrackers(storage)
                watchlist = storage.getWatchlist()

                history = storage.getHistory()

                aniListAccount = storage.getAniListAccount()

                malAccount = storage.getMalAccount()

                trackerSettings = storage.getTrackerSettings()

                trackerSyncMessage = "Synced ${result.totalPulled} items (${result.updatedLocal} updated)"

                onComplete?.invoke(result)
            } catch (e: Exception) {
                Log.e("MainViewModel", "Tracker sync failed", e)
                trackerSyncMessage = "Sync failed: ${e.message}"

            } finally {
                isTrackerSyncing = false

            }
        }
    }

    /**
     * Builds the manga home loader with the force flag and this ViewModel and invokes it at once;
     * the returned Job lets callers wait for it.
     */
    fun loadMangaHome(forceRefresh: Boolean = false): Job {
        return viewModelScope.launch {
            LoadMangaHome(forceRefresh, this@MainViewModel)()
        }
    }

    private var mangaSearchJob: Job? = null


    // --- Actions ---
    fun searchManga(query: String) {
        mangaSearchJob?.cancel()
        mangaSearchJob = viewModelScope.launch { mangaSearch(query, this@MainViewModel) }
    }

    /**
     * One entry point for series, chapter and page bookmarks; the type and ids decide which kind
     * storage toggles. The reading state is then pushed to the cloud profile, which carries the
     * first 25 bookmarks.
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
        val now = storage.toggleMangaBookmark(
            mangaId, title, poster, type, latestChapter,
            bookmarkType, chapterId, chapterNumber, pageIndex, pageCount
        )
        mangaBookmarks = storage.getMangaBookmarks()
        syncTimeSpentAndReadingToCloud()
        return now
    }

    fun isMangaBookmarked(mangaId: String): Boolean = storage.isMangaBookmarked(mangaId)

    fun isChapterBookmarked(mangaId: String, chapterId: String?, chapterNumber: String? = null): Boolean =
        storage.isChapterBookmarked(mangaId, chapterId, chapterNumber)

    fun isPageBookmarked(mangaId: String, chapterId: String?, pageIndex: Int): Boolean =
        storage.isPageBookmarked(mangaId, chapterId, pageIndex)

    /**
     * Null filters are passed to storage as given; the cloud copy is refreshed afterwards.
     */
    fun removeMangaBookmark(
        mangaId: String,
        bookmarkType: MangaBookmarkType? = null,
        chapterId: String? = null,
        pageIndex: Int? = null
    ) {
        storage.removeMangaBookmark(mangaId, bookmarkType, chapterId, pageIndex)
        mangaBookmarks = storage.getMangaBookmarks()
        syncTimeSpentAndReadingToCloud()
    }

    /**
     * Saves chapter and page position, rereads history and pushes the reading state, which uploads
     * at most 25 manga entries.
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
        storage.recordMangaProgress(
            mangaId, title, poster, type,
            chapterId, chapterNumber, chapterTitle, pageIndex, pageCount
        )
        mangaHistory = storage.getMangaHistory()
        syncTimeSpentAndReadingToCloud()
    }

    /**
     * Matches the exact id, or any entry whose cleaned id equals the cleaned request, so one title
     * stored under differently formatted ids is still found. Falls back to storage when state has
     * no match.
     */
    fun getMangaHistoryItem(mangaId: String): MangaHistoryItem? {
        val canonical = MangaRepository.cleanWeebId(mangaId)
        return mangaHistory.firstOrNull {
            it.mangaId == mangaId ||
                (canonical.isNotBlank() && MangaRepository.cleanWeebId(it.mangaId) == canonical)
        } ?: storage.getMangaHistoryItem(mangaId)
    }

    fun getMangaChapterPageProgress(mangaId: String, chapterId: String): Int =
        storage.getMangaChapterPageProgress(mangaId, chapterId)

    /**
     * Local only: the cloud profile keeps its copy until the next reading-state push.
     */
    fun removeMangaHistory(mangaId: String) {
        storage.removeMangaHistory(mangaId)
        mangaHistory = storage.getMangaHistory()
    }

    /**
     * Exact slug match in state first, then a storage lookup.
     */
    fun getNovelHistoryItem(slug: String): NovelHistoryItem? {
        return novelHistoryList.firstOrNull { it.slug == slug } ?: storage.getNovelHistoryItem(slug)
    }

    /**
     * Keeps the list and slug map in step, then pushes the reading state so the cloud list drops
     * the entry.
     */
    fun removeNovelHistory(slug: String) {
        storage.removeNovelHistory(slug)
        novelHistoryList = storage.getNovelHistory()
        novelHistory = novelHistoryList.associate { it.slug to it.lastChapterSlug }
        syncTimeSpentAndReadingToCloud()
    }

    /**
     * Replaces the whole profile locally without any cloud call; updateCloudProfile is the path
     * that also writes the cloud.
     */
    fun updateUserProfile(profile: UserProfile) {
        storage.saveUserProfile(profile)
        userProfile = profile
    }

    fun setTheme(theme: AnimeTheme) {
        val settings = themeSettings.copy(theme = theme)
        storage.saveThemeSettings(settings)
        themeSettings = settings
    }

    fun setReducedMotion(enabled: Boolean) {
        val settings = themeSettings.copy(isReducedMotionEnabled = enabled)
        storage.saveThemeSettings(settings)
        themeSettings = settings
    }

    fun setPowerSaving(enabled: Boolean) {
        val settings = themeSettings.copy(isPowerSavingEnabled = enabled)
        storage.saveThemeSettings(settings)
        themeSettings = settings
    }

    /**
     * The rate is stored as given; no range check happens here.
     */
    fun setPreferredRefreshRate(hz: Int) {
        val settings = themeSettings.copy(preferredRefreshRate = hz)
        storage.saveThemeSettings(settings)
        themeSettings = settings
    }

    fun setPreferredServer(serverId: String) {
        preferredServerId = serverId
        storage.savePreferredServerId(serverId)
    }

    /**
     * Returns at once for the current source. Otherwise switches the repository, saves the choice
     * in the background, empties the four home lists so items from the old source disappear, and
     * forces a home reload.
     */
    fun setNovelSource(source: NovelSource) {
        if (activeNovelSource == source) return
        activeNovelSource = source
        novelRepo.setSource(source)
        // Persist the selected source; failures are ignored
        viewModelScope.launch {
            try {
                UserPreferences.saveActiveNovelSource(getApplication(), source.id)
            } catch (_: Exception) {}
        }
        novelRankings = emptyList()
        novelPopular = emptyList()
        novelLatest = emptyList()
        novelLightNovels = emptyList()
        loadNovelHome(true)
    }

    /**
     * Unless forced, skipped when rankings and popular are both filled and no load runs. On
     * failure the lists keep their previous values and only the error is set.
     */
    fun loadNovelHome(force: Boolean = false) {
        if (!force && novelRankings.isNotEmpty() && novelPopular.isNotEmpty() && !novelHomeLoading) return
        viewModelScope.launch {
            novelHomeLoading = true
            novelHomeError = null
            try {
                val home = novelRepo.getHome(1)
                novelRankings = home.rankings
                novelPopular = home.popular
                novelLatest = home.latest
                novelLightNovels = home.lightNovels
            } catch (e: Exception) {
                novelHomeError = e.message ?: "Failed to load novels"
            } finally {
                novelHomeLoading = false
            }
        }
    }

    // ── Novel ─────────────────────────────────────────────────────────────────

    private var novelSearchJob: Job? = null

    /**
     * Change the genre filter and reload popular novel list.
     * Special handling for "All" and "Light Novel" genres.
     * 
     * @param genre The genre to filter by, or "All" for all novels
     */
    fun filterNovelsByGenre(genre: String) {
        selectedNovelGenre = genre
        viewModelScope.launch {
            novelHomeLoading = true
            novelHomeError = null
            try {
                // Example: on NovelFull, genre Romance runs a keyword search for Romance; on
                // NovelFire it uses the genre listing; light novel names in any case go to the
                // light novel feed.
                val novels = when {
                    genre == "All" -> {
                        // Show all popular novels
                        novelRepo.getPopular(1)
                    }
                    genre.equals("Light Novel", ignoreCase = true) || genre.equals("Light Novels", ignoreCase = true) -> {
                        // Show light novels specifically
                        novelRepo.getLightNovels(1)
                    }
                    else -> {
                        // Filter by genre using search
                        if (activeNovelSource == NovelSource.NOVEL_FIRE) {
                             // Use the NovelFire genre listing
                             novelRepo.novelFire.getByGenre(genre, 1)
                        } else {
                            // We search by genre keyword for other sources
                            novelRepo.search(genre, 1)
                        }
                    }
                }
                // Only the popular list is replaced; rankings, latest and light novels stay as
                // they were.
                novelPopular = novels
            } catch (e: Exception) {
                novelHomeError = e.message ?: "Failed to filter novels"
            } finally {
                novelHomeLoading = false
            }
        }
    }

    /**
     * Debounced novel search. Cancels previous search request if new query is typed.
     * @param query The search text from user
     */
    fun searchNovels(query: String) {
        novelSearchJob?.cancel()
        // A blank query clears results and the loading flag right after the cancel, so a pending
        // search cannot overwrite the empty list.
        if (query.isBlank()) {
            novelSearchResults = emptyList()
            novelSearchLoading = false
            return
        }
        novelSearchJob = viewModelScope.launch {
            delay(350) // Wait 350ms after user stops typing
            novelSearchLoading = true
            try {
                val results = novelRepo.search(query, 1)
                novelSearchResults = results
            } catch (e: Exception) {
                // A failed search shows no results rather than an error.
                novelSearchResults = emptyList()
            } finally {
                novelSearchLoading = false
            }
        }
    }

    /**
     * Load novel detail with instant cache display + background fresh fetch.
     * Shows cached data immediately, then fetches and updates in background.
     * @param slug The novel slug/ID to load
     */
    fun loadNovelDetail(slug: String) {
        viewModelScope.launch {
            // Check if we have cached data for this novel
            val cached = novelDetailCache[slug]
            if (cached != null) {
                // Show cached data immediately (no loading state)
                selectedNovel = cached.detail
                novelChapters = cached.chapters
                novelChaptersMaxPage = cached.maxPage
                novelDetailLoading = false
                novelDetailError = null
            } else {
                // No cache: show loading state and clear old data
                novelDetailLoading = true
                novelDetailError = null
                selectedNovel = null
                novelChapters = emptyList()
                novelChaptersPage = 1
            }
            
            try {
                // Fetch fresh data (runs in background if cache was shown)
                supervisorScope {
                    // The loader gets this ViewModel and the slug; an exception thrown out of it
                    // reaches the catch below.
                    with(LoadNovelDetail(this@MainViewModel, slug)) { invoke() }
                }
            } catch (e: Exception) {
                // Only show error if we don't have cached data to fall back on
                if (selectedNovel == null) {
                    novelDetailError = e.message ?: "Failed to load novel details"
                }
            } finally {
                // Cleared in every case; after a cache hit it was already false.
                novelDetailLoading = false
            }
        }
    }

    // Loading novel chapters and chapter content, recording reading progress, and starting
    // anime, novel and manga downloads.
    fun loadNovelChapter(novelSlug: String, chapterSlug: String) {
        viewModelScope.launch {
            chapterContentLoading = true
            chapterContentError = null
            activeChapterContent = null
            try {
                // A downloaded copy is preferred over the network; a null from both sources
                // becomes an exception, so the catch sets the error.
                val content = downloadManager.getDownloadedNovelChapter(novelSlug, chapterSlug)
                    ?: novelRepo.getChapterContent(novelSlug, chapterSlug)
                    ?: throw IllegalStateException("Chapter content could not be retrieved")
                activeChapterContent = content
                // The slug map is updated at once; the history list is reread from storage after
                // recordNovelProgress below.
                novelHistory = (novelHistory + (novelSlug to chapterSlug))
                // The title falls back from the selected novel (when it is the one being read) to
                // stored history to the slug itself, e.g. "my-novel" becomes "My novel".
                val novel = selectedNovel?.takeIf { it.slug == novelSlug }
                val novelTitle = novel?.title?.takeIf { it.isNotBlank() }
                    ?: storage.getNovelHistoryItem(novelSlug)?.title
                    ?: novelSlug.replace("-", " ").replaceFirstChar { it.uppercase() }
                // The cover falls back the same way but ends in an empty string instead of a
                // derived value.
                val novelCover = novel?.cover?.takeIf { it.isNotBlank() } ?: storage.getNovelHistoryItem(novelSlug)?.cover ?: ""
                // The chapter title prefers the content's own title, then the listed chapter's
                // title, then the chapter slug.
                val chapTitle = content.title?.takeIf { it.isNotBlank() } ?: novelChapters.find { it.slug == chapterSlug }?.title ?: chapterSlug
                storage.recordNovelProgress(novelSlug, novelTitle, novelCover, chapterSlug, chapTitle)
                novelHistoryList = storage.getNovelHistory()
                syncTimeSpentAndReadingToCloud()
            } catch (e: Exception) {
                chapterContentError = e.message ?: "Failed to load chapter content"
            } finally {
                chapterContentLoading = false
            }
        }
    }

    /**
     * Without a provider, the preferred server id is looked up in ALL_PROVIDERS; if absent, the
     * first default direct sub provider is used, and first() throws when that default list is
     * empty.
     */
    fun downloadAnimeEpisode(
        anime: Anime,
        episode: Int,
        provider: Provider? = null,
        episodeTitle: String? = null,
        quality: String = "Auto HD",
        audio: String = "Default"
    ) {
        val selProvider = provider ?: run {
            val id = preferredServerId
            val matching = ALL_PROVIDERS.find { it.id == id }
            if (matching != null) matching else DirectStreamResolver.getDefaultDirectProviders("sub").first()
        }
        downloadManager.downloadAnimeEpisode(anime, episode, selProvider, episodeTitle, quality, audio)
    }

    fun isAnimeEpisodeDownloaded(animeId: Int, episode: Int): Boolean = downloadManager.isAnimeEpisodeDownloaded(animeId, episode)

    fun getDownloadedAnimeEpisode(animeId: Int, episode: Int): DownloadedAnimeEpisode? = downloadManager.getDownloadedAnimeEpisode(animeId, episode)

    fun deleteDownloadedAnimeEpisode(animeId: Int, episode: Int) = downloadManager.deleteDownloadedAnimeEpisode(animeId, episode)

    fun deleteDownloadedAnime(animeId: Int) = downloadManager.deleteDownloadedAnime(animeId)

    fun downloadNovelChapter(
        novelSlug: String,
        novelTitle: String,
        novelCover: String,
        chapterSlug: String,
        chapterTitle: String
    ) {
        downloadManager.downloadNovelChapter(novelSlug, novelTitle, novelCover, chapterSlug, chapterTitle, novelRepo)
    }

    /**
     * The novel defaults to the selected one, so detail screens can pass only the chapter; when
     * neither is available the call does nothing.
     */
    fun downloadNovelChapter(chapter: NovelChapter, novel: NovelDetail? = selectedNovel) {
        val n = novel ?: selectedNovel ?: return
        downloadManager.downloadNovelChapter(n.slug, n.title, n.cover, chapter, novelRepo)
    }

    fun downloadNovelChaptersBatch(
        novelSlug: String,
        novelTitle: String,
        novelCover: String,
        chapters: List<Pair<String, String>>
    ) {
        downloadManager.downloadNovelChaptersPairs(novelSlug, novelTitle, novelCover, chapters, novelRepo)
    }

    fun downloadNovelChaptersBatch(chapters: List<NovelChapter>, novel: NovelDetail? = selectedNovel) {
        val n = novel ?: selectedNovel ?: return
        downloadManager.downloadNovelChaptersModels(n.slug, n.title, n.cover, chapters, novelRepo)
    }

    /**
     * The manga download methods differ only in how chapters are described, as id and title, a
     * chapter model or a list of either, and all go straight to the download manager.
     */
    fun downloadMangaChapter(
        mangaId: String,
        mangaTitle: String,
        mangaPoster: String?,
        chapterId: String,
        chapterTitle: String
    ) {
        downloadManager.downloadMangaChapter(mangaId, mangaTitle, mangaPoster, chapterId, chapterTitle)
    }

    fun downloadMangaChapter(
        mangaId: String,
        mangaTitle: String,
        mangaPoster: String?,
        chapter: MangaChapter
    ) {
        downloadManager.downloadMangaChapter(mangaId, mangaTitle, mangaPoster, chapter)
    }

    fun downloadMangaChaptersBatchPairs(
        mangaId: String,
        mangaTitle: String,
        mangaPoster: String?,
        chapters: List<Pair<String, String>>
    ) {
        downloadManager.downloadMangaChaptersPairs(mangaId, mangaTitle, mangaPoster, chapters)
    }

    fun downloadMangaChaptersBatchModels(
        mangaId: String,
        mangaTitle: String,
        mangaPoster: String?,
        chapters: List<MangaChapter>
    ) {
        downloadManager.downloadMangaChaptersModels(mangaId, mangaTitle, mangaPoster, chapters)
    }

    /**
     * Returns while a page loads or once the last known page is loaded. Each response also updates
     * the max page, so a growing page count is followed. Example: with page 1 of 4 loaded, the
     * call fetches page 2, appends new slugs and records page 2.
     */
    fun loadMoreNovelChapters(slug: String) {
        if (novelChaptersLoading || novelChaptersPage >= novelChaptersMaxPage) return
        viewModelScope.launch {
            novelChaptersLoading = true
            try {
                val nextPage = novelChaptersPage + 1
                val (chapters, totalPages) = novelRepo.getChapters(slug, nextPage)
                // Only slugs not yet listed are appended (NovelFull's option list ignores the page).
                novelChapters = (novelChapters + chapters).distinctBy { it.slug }
                novelChaptersPage = nextPage
                novelChaptersMaxPage = totalPages
            } catch (e: Exception) {
                // A failed page load keeps the chapters already loaded
            } finally {
                novelChaptersLoading = false
            }
        }
    }

    fun updateNovelReaderSettings(settings: NovelReaderSettings) {
        novelReaderSettings = settings
    }

    fun toggleNovelBookmark(slug: String) {
        novelBookmarks = if (novelBookmarks.contains(slug)) novelBookmarks - slug else novelBookmarks + slug
    }

    fun toggleNovelPlaylist(slug: String) {
        novelPlaylist = if (slug in novelPlaylist) novelPlaylist - slug else novelPlaylist + slug
    }

    // --- AUTHENTICATION & SYNC ---

    fun checkExistingSession() {
        // Refreshes the stored session and adopts the repository's auth state. For a session, the
        // cloud profile loads before the username check, so a cloud username clears the prompt,
        // and syncFromCloud completes before syncToCloud starts. Any error, including
        // non-Exception throwables, sets the state to logged out.
        viewModelScope.launch {
            try {
                supabaseRepo.refreshSession()
                val state = supabaseRepo.authState
                authState = state
                if (state is AuthState.LoggedIn) {
                    loadCloudProfile(state.userId)
                    isUsernameSetupRequired = userProfile.username.isBlank()
                    syncFromCloud(state.userId)
                    syncToCloud(state.userId)
                    updatePresenceHeartbeat()
                    loadActiveOnlineUsers()
                }
            } catch (e: Throwable) {
                authState = AuthState.LoggedOut
            }
        }
    }

    /**
     * Checks if a username is available on Supabase.
     */
    suspend fun checkUsernameAvailability(username: String): Boolean {
        // Passes the current user id as the id to exclude, or null without a session.
        val excludeUserId = (authState as? AuthState.LoggedIn)?.userId
        return supabaseRepo.isUsernameAvailable(username, excludeUserId)
    }

    /**
     * Validates the username and submits it to Supabase.
     */
    fun submitUsername(rawUsername: String, onComplete: (Boolean, String?) -> Unit) {
        // Normalised first: trimmed, lower-cased and one leading @ removed, so " @Neo_42" becomes
        // "neo_42". Then 3 to 20 characters of a-z, 0-9 and underscore; "ab" and "neo-42" are
        // refused with a message.
        val clean = rawUsername.trim().lowercase().removePrefix("@")
        if (clean.length < 3) { onComplete(false, "Username must be at least 3 characters."); return }
        if (clean.length > 20) { onComplete(false, "Username must be at most 20 characters."); return }
        if (!clean.matches(Regex("^[a-z0-9_]+$"))) { onComplete(false, "Username can only contain letters, numbers, and underscores."); return }

        // The target id prefers the session, then a local id that is neither blank nor guest, then
        // the repository's current user id.
        val targetUserId = (authState as? AuthState.LoggedIn)?.userId 
            ?: userProfile.id?.takeIf { it.isNotBlank() && it != "guest" }
            ?: supabaseRepo.currentUserId

        if (targetUserId.isNullOrBlank()) { onComplete(false, "You must be signed in to set a username."); return }

        viewModelScope.launch {
            // Checked against the cleaned name; on success the profile update is started through
            // updateCloudProfile and success is reported without waiting for it.
            val available = supabaseRepo.isUsernameAvailable(clean, targetUserId)
            if (!available) { onComplete(false, "Username '@$clean' is already taken. Try another."); return@launch }

            updateCloudProfile(username = clean)
            isUsernameSetupRequired = false
            onComplete(true, null)
        }
    }

    /**
     * On success with a user id, the cloud profile loads first; the local profile then takes the
     * id and email and, if its name is still Guest or blank, the part of the email before @. The
     * state becomes LoggedIn only after that save, then the two-way sync, heartbeat and online
     * list follow.
     */
    fun signIn(email: String, password: String) {
        authLoading = true
        authError = null
        viewModelScope.launch {
            val result = supabaseRepo.signInWithEmail(email, password)
            if (result.isSuccess) {
                val userId = result.getOrThrow()
                if (userId.isBlank()) {
                    authError = "Sign in returned no user ID. Please check your credentials."
                    authState = AuthState.Error(authError!!)
                } else {
                    loadCloudProfile(userId)
                    userProfile = userProfile.copy(
                        id = userId,
                        email = email,
                        displayName = if (userProfile.displayName == "Guest" || userProfile.displayName.isBlank()) email.substringBefore("@") else userProfile.displayName
                    )
                    storage.saveUserProfile(userProfile)
                    isUsernameSetupRequired = userProfile.username.isBlank()
                    authState = AuthState.LoggedIn(userId, email)
                    syncFromCloud(userId)
                    syncToCloud(userId)
                    updatePresenceHeartbeat()
                    loadActiveOnlineUsers()
                }
                authLoading = false
            } else {
                val error = result.exceptionOrNull()?.message ?: ""
                // Known server texts are turned into friendlier messages; anything else is shown
                // as returned.
                authError = when {
                    error.contains("Email not confirmed", ignoreCase = true) -> "Your email has not been verified yet. Please check your inbox or spam folder."
                    error.contains("Invalid login credentials", ignoreCase = true) -> "Incorrect email or password. Please try again."
                    error.isBlank() -> "Sign in failed"
                    else -> error
                }
                authState = AuthState.Error(authError!!)
                authLoading = false
            }
        }
    }

    /**
     * A blank user id means the account waits for email confirmation, reported through the error
     * state. Otherwise the profile is set locally, the display name is written to the cloud when
     * given, and the same load-and-sync sequence as sign-in runs, followed by a notification load.
     */
    fun signUp(email: String, password: String, displayName: String) {
        authLoading = true
        authError = null
        viewModelScope.launch {
            val result = supabaseRepo.signUpWithEmail(email, password, displayName)
            result.onSuccess { userId ->
                if (userId.isBlank()) {
                    authError = "Account created! A confirmation email has been sent to $email. Please check your inbox and verify before signing in."
                    authState = AuthState.Error(authError!!)
                } else {
                    val name = if (displayName.isNotBlank()) displayName else email.substringBefore("@")
                    userProfile = userProfile.copy(id = userId, email = email, displayName = name)
                    storage.saveUserProfile(userProfile)
                    
                    if (displayName.isNotBlank()) {
                        supabaseRepo.updateProfile(userId, displayName, null, null, null, null, null, null)
                    }
                    
                    loadCloudProfile(userId)
                    isUsernameSetupRequired = userProfile.username.isBlank()
                    authState = AuthState.LoggedIn(userId, email)
                    
                    syncFromCloud(userId)
                    syncToCloud(userId)
                    
                    // Load notifications right after login
                    loadNotifications()
                }
            }.onFailure {
                var msg = it.message ?: ""
                // Turn Supabase duplicate-email and weak-password errors into readable messages
                if (msg.contains("User already registered", ignoreCase = true)) {
                    msg = "An account with this email already exists. Please Sign In."
                } else if (msg.contains("Password should be", ignoreCase = true)) {
                    msg = "Password must be at least 6 characters long."
                } else if (msg.isBlank()) {
                    msg = "Sign up failed"
                }
                authError = msg
                authState = AuthState.Error(authError!!)
            }
            // Cleared after either branch, since onSuccess and onFailure both run inside this
            // coroutine.
            authLoading = false
        }
    }

    // Handle a successful Google sign-in
    fun handleGoogleSignInSuccess(userId: String, email: String, displayName: String, photoUrl: String, idToken: String?) {
        // Loading is set here before the launch so the spinner shows at once.
        authLoading = true
        authError = null
        // The sign-in itself (token exchange, cloud profile, syncs) is runGoogleSignInSuccess.
        viewModelScope.launch { runGoogleSignInSuccess(userId, idToken, email, displayName, photoUrl) }
    }

    // Handle a Google sign-in error
    fun handleGoogleSignInError(error: String) {
        // Only records the error; no request is made.
        authLoading = false
        authError = error
        authState = AuthState.Error(error)
    }

    // Handle Discord login
    fun handleDiscordSignIn(account: DiscordAccount) {
        authLoading = true
        authError = null
        viewModelScope.launch { runDiscordSignIn(account) }
    }

    /**
     * Starts the repository's Google flow, waits two seconds and reads its auth state once. If the
     * flow has not finished by then, that state is kept and the profile load and syncs do not run
     * here.
     */
    fun signInWithGoogle() {
        authLoading = true
        authError = null
        
        viewModelScope.launch {
            try {
                supabaseRepo.signInWithGoogle()
                
                // Poll auth state briefly in case user is already logged in
                delay(2000)
                authState = supabaseRepo.authState
                if (authState is AuthState.LoggedIn) {
                    val loggedIn = authState as AuthState.LoggedIn
                    loadCloudProfile(loggedIn.userId)
                    isUsernameSetupRequired = userProfile.username.isBlank()
                    
                    syncFromCloud(loggedIn.userId)
                    syncToCloud(loggedIn.userId)
                }
            } catch (e: Exception) {
                val rawMsg = e.message ?: ""
                // Map a disabled Google provider error to a readable message
                if (rawMsg.contains("provider is not enabled", ignoreCase = true) || 
                    rawMsg.contains("validation_failed", ignoreCase = true)) {
                    authError = "Google Provider is not enabled in Supabase dashboard yet. Please use Email Login or enable Google in Supabase Auth Providers."
                    authState = AuthState.Error(authError!!)
                } else {
                    authError = if (rawMsg.isBlank()) "Google sign in failed" else rawMsg
                    authState = AuthState.Error(authError!!)
                }
            } finally {
                authLoading = false
            }
        }
    }

    fun signOut() {
        // The user id is read before launching, while the state is still LoggedIn.
        val userId = (authState as? AuthState.LoggedIn)?.userId
        viewModelScope.launch {
            // signOut(currentUid, model) pushes the time record first, then signs out and clears
            // the session state (cloud profile, errors, username flag, profile, time record).
            signOut(userId, this@MainViewModel)
        }
    }

    // Loading a user's cloud profile, applying it to the local user profile, streaks, time
    // statistics and linked tracker accounts, then triggering follow-up syncs.
    // --- Profile Sync ---

    suspend fun loadCloudProfile(userId: String) {
        // Local values only count when the local profile belongs to the same user. EXP takes the
        // larger of cloud and local, streak fields come from the cloud with local as fallback,
        // then one daily check runs on them. Example: cloud 900 and local 1200 give base 1200, and
        // a new day adds the streak EXP. Profile fields take the cloud value when present, else
        // the local one.
        try {
            val profile = supabaseRepo.getProfile(userId)
            cloudProfile = profile
            if (profile != null) {
                // Restarts the per-anime credited watch positions for this account.
                watchtimeExpTrackerMs.clear()
                val currentXp = if (userProfile.id == userId) userProfile.exp else 0L
                // For a different local user the streak fallback is 1 with no date, so cloud
                // values decide whenever they are present.
                val currentStreak = if (userProfile.id == userId) userProfile.streakCount else 1
                val currentLongest = if (userProfile.id == userId) userProfile.longestStreak else 1
                val currentDate = if (userProfile.id == userId) userProfile.lastActiveDate else null

                val remoteStreak = profile.streakCount ?: currentStreak
                val remoteLongest = profile.longestStreak ?: currentLongest
                val remoteDate = profile.lastActiveDate ?: currentDate

                // Use the larger of the remote and local EXP
                val baseExp = max(profile.exp ?: 0L, currentXp)

                val streakEval = LevelAndStreakSystem.evaluateDailyStreak(
                    lastActiveDateStr = remoteDate,
                    currentStreak = remoteStreak,
                    longestStreak = remoteLongest
                )

                var newExp = baseExp
                if (streakEval.isNewDay) {
                    newExp += streakEval.earnedExp
                }
                val finalLevel = LevelAndStreakSystem.calculateLevel(newExp)
                val expectedTier = LevelAndStreakSystem.getDefaultOtakuRank(finalLevel)
                // A non-blank cloud rank is kept as it is; only a missing one gets the level's
                // default. refreshStorageData and addExp also replace Genin and Novice, this merge
                // does not.
                val finalTier = if (!profile.otakuRank.isNullOrBlank()) profile.otakuRank!! else expectedTier

                val activeUserId = profile.id
                val activeEmail = supabaseRepo.currentUserEmail ?: (if (userProfile.id == userId) userProfile.email else null)
                val activeAvatarUrl = if (!profile.avatarUrl.isNullOrBlank()) profile.avatarUrl!! else (if (userProfile.id == userId) userProfile.avatarUrl else "")
                val activeBannerUrl = if (!profile.bannerUrl.isNullOrBlank()) profile.bannerUrl!! else (if (userProfile.id == userId) userProfile.bannerUrl else "")
                // A cloud name other than the placeholders Otaku and Guest wins; else a real local
                // name for this user; else the cloud name even if it is a placeholder; else Otaku.
                val activeDisplayName = if (!profile.displayName.isNullOrBlank() && profile.displayName != "Otaku" && profile.displayName != "Guest") profile.displayName!! else {
                    if (userProfile.id == userId && userProfile.displayName != "Guest" && userProfile.displayName.isNotBlank()) userProfile.displayName else (profile.displayName?.takeIf { it.isNotBlank() } ?: "Otaku")
                }
                val activeUsername = profile.username ?: (if (userProfile.id == userId) userProfile.username else "")
                val activeBio = profile.bio ?: (if (userProfile.id == userId) userProfile.bio else "")
                val activeBioFont = profile.bioFont ?: (if (userProfile.id == userId) userProfile.bioFont else "default")
                val activeFavoriteAnime = profile.favoriteAnime ?: (if (userProfile.id == userId) userProfile.favoriteAnime else "")
                val activeAvatarDeco = profile.avatarDecoration ?: (if (userProfile.id == userId) userProfile.avatarDecorationId else null)
                val activeAvatarFrame = profile.avatarFrame ?: (if (userProfile.id == userId) userProfile.avatarFrameId else null)
                val activeTextEffect = profile.textEffect ?: (if (userProfile.id == userId) userProfile.textEffectId else null)
                val activeProfileEffect = profile.profileEffect ?: (if (userProfile.id == userId) userProfile.profileEffectId else null)
                val activeBannerTheme = profile.bannerTheme ?: (if (userProfile.id == userId) userProfile.bannerThemeId else null)
                val activeNameplate = profile.nameplate ?: (if (userProfile.id == userId) userProfile.nameplateId else null)
                val activeNameplateEmoji = profile.nameplateEmoji ?: (if (userProfile.id == userId) userProfile.nameplateEmoji else null)

                val remoteIsAdmin = profile.isAdmin ?: (if (userProfile.id == userId) userProfile.isAdmin else false)
                val remoteRole = profile.role ?: (if (userProfile.id == userId) userProfile.role else "USER")
                // A non-empty cloud roles list wins; a cloud admin flag without roles gives ADMIN;
                // else the local roles for the same user, or none.
                val remoteRoles = if (!profile.roles.isNullOrEmpty()) profile.roles!! else {
                    if (profile.isAdmin == true) listOf("ADMIN") else {
                        if (userProfile.id == userId) userProfile.roles else emptyList<String>()
                    }
                }
                val remoteCustomTag = profile.customTag ?: (if (userProfile.id == userId) userProfile.customTag else null)

                val activeBannerEffect = profile.bannerEffect ?: (if (userProfile.id == userId) userProfile.bannerEffectId else "none")

                // Built fresh rather than copied, so every field not set here takes UserProfile's
                // default; the time totals are filled in a few lines below.
                userProfile = UserProfile(
                    id = activeUserId,
                    email = activeEmail,
                    avatarUrl = activeAvatarUrl,
                    bannerUrl = activeBannerUrl,
                    displayName = activeDisplayName,
                    username = activeUsername,
                    bio = activeBio,
                    bioFont = activeBioFont,
                    favoriteAnime = activeFavoriteAnime,
                    otakuRank = finalTier,
                    avatarDecorationId = activeAvatarDeco,
                    avatarFrameId = activeAvatarFrame,
                    textEffectId = activeTextEffect,
                    profileEffectId = activeProfileEffect,
                    bannerThemeId = activeBannerTheme,
                    nameplateId = activeNameplate,
                    nameplateEmoji = activeNameplateEmoji,
                    exp = newExp,
                    level = finalLevel,
                    streakCount = streakEval.newStreak,
                    longestStreak = streakEval.newLongest,
                    lastActiveDate = streakEval.todayStr,
                    bannerEffectId = activeBannerEffect,
                    isAdmin = remoteIsAdmin,
                    role = remoteRole,
                    roles = remoteRoles,
                    customTag = remoteCustomTag
                )

                // --- Sinkronisasi Durasi Watchtime / Bermain Lintas Perangkat ---
                val localRecord = storage.getTimeSpentRecord(userId).checkAndReset()
                // Remote daily and weekly totals only count when the cloud's last active date is
                // today; all-time totals always count.
                val remoteLastActiveDate = profile.lastActiveDate
                val todayDateStr = TimeSpentRecord.getTodayDateString()
                val isRemoteToday = (remoteLastActiveDate == todayDateStr)

                val remoteAnimeAll = profile.timeSpentAnime ?: 0L
                val remoteMangaAll = profile.timeSpentManga ?: 0L
                val remoteNovelAll = profile.timeSpentNovel ?: 0L
                val remoteAppAll = profile.timeSpentApp ?: 0L
                val remoteWeeklyApp = if (isRemoteToday) (profile.weeklyTimeSpent ?: 0L) else 0L
                val remoteDailyApp = if (isRemoteToday) (profile.dailyTimeSpent ?: 0L) else 0L

                // Gabungkan statistik lokal & jarak jauh (mengambil yang terbesar/teraman)
                val mergedAll = ActivityTimeStats(
                    animeSeconds = max(localRecord.allTime.animeSeconds, remoteAnimeAll),
                    mangaSeconds = max(localRecord.allTime.mangaSeconds, remoteMangaAll),
                    novelSeconds = max(localRecord.allTime.novelSeconds, remoteNovelAll),
                    appSeconds = max(localRecord.allTime.appSeconds, remoteAppAll)
                )

                // Remote weekly and daily totals have no per-media split, so any shortfall goes to
                // the app bucket. Example: local weekly 3000 s and remote 5000 s today add 2000 s
                // of app time.
                var mergedWeekly = localRecord.weekly
                if (isRemoteToday && mergedWeekly.totalSeconds < remoteWeeklyApp) {
                    val diff = remoteWeeklyApp - mergedWeekly.totalSeconds
                    mergedWeekly = mergedWeekly.copy(appSeconds = mergedWeekly.appSeconds + diff)
                }

                var mergedDaily = localRecord.daily
                if (isRemoteToday && mergedDaily.totalSeconds < remoteDailyApp) {
                    val diff = remoteDailyApp - mergedDaily.totalSeconds
                    mergedDaily = mergedDaily.copy(appSeconds = mergedDaily.appSeconds + diff)
                }

                val mergedRecord = localRecord.copy(
                    daily = mergedDaily,
                    weekly = mergedWeekly,
                    allTime = mergedAll
                )
                // Saved under this user's id, then mirrored into state and into the profile's
                // totals.
                storage.saveTimeSpentRecord(mergedRecord, userId)
                timeSpentRecord = mergedRecord

                // Perbarui UserProfile statistik lokal
                userProfile = userProfile.copy(
                    timeSpentAnime = mergedAll.animeSeconds,
                    timeSpentManga = mergedAll.mangaSeconds,
                    timeSpentNovel = mergedAll.novelSeconds,
                    timeSpentApp = mergedAll.appSeconds,
                    timeSpentTotal = mergedAll.totalSeconds
                )
                storage.saveUserProfile(userProfile)

                // Kirim EXP, level, streak & rank ke Supabase jika hari baru atau EXP/level di cloud berbeda.
                val shouldSkipProfileUpdate = !streakEval.isNewDay && profile.exp == newExp && profile.level == finalLevel
                if (!shouldSkipProfileUpdate) {
                    try {
                        supabaseRepo.updateProfile(
                            userId = userId,
                            otakuRank = finalTier,
                            exp = newExp,
                            level = finalLevel,
                            streakCount = streakEval.newStreak,
                            longestStreak = streakEval.newLongest,
                            lastActiveDate = streakEval.todayStr
                        )
                    } catch (e: Exception) {
                        // ignore error
                    }
                }

                // Sinkronisasikan preferensi Anilist & MAL jika ada
                var trackersLoaded = false
                // A tracker JSON stored in the cloud replaces the local account; a missing one
                // makes this device upload its local account instead. Malformed JSON is ignored
                // and leaves the local account.
                val aniListSyncStr = profile.aniListSync
                if (!aniListSyncStr.isNullOrBlank()) {
                    try {
                        val json = JSONObject(aniListSyncStr)
                        val account = AniListAccount(
                            userId = json.getInt("userId"),
                            username = json.getString("username"),
                            avatarUrl = json.optString("avatarUrl").takeIf { it.isNotBlank() },
                            accessToken = json.getString("accessToken"),
                            lastSyncedAt = json.optLong("lastSyncedAt", 0L)
                        )
                        storage.saveAniListAccount(account)
                        aniListAccount = account
                        trackersLoaded = true
                    } catch (_: Exception) {}
                } else {
                    aniListAccount?.let { pushAniListSyncToCloud(it) }
                }

                val malSyncStr = profile.malSync
                if (!malSyncStr.isNullOrBlank()) {
                    try {
                        val json = JSONObject(malSyncStr)
                        val account = MalAccount(
                            username = json.getString("username"),
                            avatarUrl = json.optString("avatarUrl").takeIf { it.isNotBlank() },
                            accessToken = json.getString("accessToken"),
                            refreshToken = json.optString("refreshToken").takeIf { it.isNotBlank() },
                            expiresAt = json.optLong("expiresAt", 0L),
                            lastSyncedAt = json.optLong("lastSyncedAt", 0L)
                        )
                        storage.saveMalAccount(account)
                        malAccount = account
                        trackersLoaded = true
                    } catch (_: Exception) {}
                } else {
                    malAccount?.let { pushMalSyncToCloud(it) }
                }

                // A tracker pull runs when either account exists after the merge.
                if (trackersLoaded || aniListAccount != null || malAccount != null) {
                    syncTrackers()
                }
                loadWelcomeTemplate()
            }
        } catch (e: Throwable) {
            // Failures, including non-Exception throwables, are printed; state keeps whatever was
            // set before the failing step.
            e.printStackTrace()
        }
    }

    /**
     * Time of the last EXP push; starting at 0 lets the first gain with a session sync at once.
     */
    private var lastExpCloudSyncMs = 0L

    /** Only reloads the notifications; [force] is not used. */
    fun regenerateWelcomeNotification(@Suppress("UNUSED_PARAMETER") force: Boolean = true) {
        loadNotifications()
    }

    /** Sends the configured welcome notification to the current user, falling back to default texts. */
    fun testWelcomeNotification() {
        // The session id is preferred, with the local profile id as fallback; a blank id sends
        // nothing.
        val uid = (authState as? com.ixnonex.aniverse.data.supabase.AuthState.LoggedIn)?.userId ?: userProfile.id
        if (uid.isNullOrBlank()) return
        viewModelScope.launch {
            val config = welcomeConfig
            val title = config.title.ifBlank { "Welcome to Zenkai" }
            val message = config.message.ifBlank { "Welcome to Zenkai\nWatch Read Explore\nHave a happy journey" }
            val actionLabel = config.actionLabel.ifBlank { "Claim +100 Starter EXP" }
            val actionUrl = config.actionUrl.ifBlank { "zenkai://rewards/welcome" }
            val imageUrl = config.imageUrl.ifBlank { null }
            try {
                // The notification is sent with a sender profile that shows a fixed display name.
                val senderProfile = userProfile.copy(displayName = "Nano Banana \ud83c\udf4c")
                supabaseRepo.sendAdminDirectNotification(uid, title, message, "reward", imageUrl, actionUrl, actionLabel, senderProfile)
            } catch (e: Exception) {
                e.printStackTrace(); return@launch
            }
            // The list reloads only after a successful send, since a failed send returns above.
            try {
                loadNotifications()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Saves locally on every call. A cloud push happens on a level-up or when five minutes passed
     * since the last push, and only with a session; it sends absolute EXP, so skipped gains travel
     * with the next push. Example: +5 two minutes after a push stays local, a +20 seven minutes
     * after sends the sum.
     */
    fun addExp(amount: Long, reason: String = "") {
        val oldLevel = userProfile.level
        val newExp = userProfile.exp + amount
        val newLevel = LevelAndStreakSystem.calculateLevel(newExp)
        // Custom ranks are kept; default or blank ranks follow the new level.
        val defaultRank = LevelAndStreakSystem.getDefaultOtakuRank(newLevel)
        val finalOtakuRank = if (userProfile.otakuRank != "Genin" && userProfile.otakuRank != "Novice" && userProfile.otakuRank.isNotBlank()) {
            userProfile.otakuRank
        } else {
            defaultRank
        }
        userProfile = userProfile.copy(exp = newExp, level = newLevel, otakuRank = finalOtakuRank)
        storage.saveUserProfile(userProfile)

        // Level-ups sync immediately; other gains sync at most every five minutes.
        val now = System.currentTimeMillis()
        val auth = authState
        if ((newLevel > oldLevel || now - lastExpCloudSyncMs >= 300_000L) && auth is com.ixnonex.aniverse.data.supabase.AuthState.LoggedIn) {
            lastExpCloudSyncMs = now
            viewModelScope.launch {
                try {
                    supabaseRepo.updateProfile(userId = auth.userId, exp = newExp, level = newLevel, otakuRank = finalOtakuRank)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // ── Equip decorations ────────────────────────────────────────

    fun equipAvatarDecoration(id: String?) {
        // Each equip call changes one field, saves locally and pushes all decoration fields
        // together, so the cloud receives the full set.
        userProfile = userProfile.copy(avatarDecorationId = id)
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    fun equipAvatarFrame(id: String?) {
        userProfile = userProfile.copy(avatarFrameId = id)
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    fun equipTextEffect(id: String?) {
        userProfile = userProfile.copy(textEffectId = id)
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    fun equipProfileEffect(id: String?) {
        userProfile = userProfile.copy(profileEffectId = id)
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    fun equipBannerTheme(id: String?) {
        userProfile = userProfile.copy(bannerThemeId = id)
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    fun equipBannerEffect(id: String?) {
        // A null banner effect is stored as none, matching the default loadCloudProfile uses.
        userProfile = userProfile.copy(bannerEffectId = id ?: "none")
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    /**
     * The custom tag is pushed on its own through updateProfile, not with the decorations.
     */
    fun equipCustomTag(tag: String?) {
        userProfile = userProfile.copy(customTag = tag)
        storage.saveUserProfile(userProfile)
        val auth = authState
        if (auth is AuthState.LoggedIn) viewModelScope.launch {
            try {
                supabaseRepo.updateProfile(
                    userId = auth.userId,
                    customTag = tag
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun equipNameplate(id: String?) {
        userProfile = userProfile.copy(nameplateId = id)
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    fun updateNameplateEmoji(emoji: String?) {
        userProfile = userProfile.copy(nameplateEmoji = emoji)
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    /** Persist equipped decorations to Supabase. */
    private fun syncDecorationsToCloud() {
        // The launched block reads userProfile when it runs, so several quick equip calls each
        // send the latest combined values.
        val auth = authState
        if (auth is AuthState.LoggedIn) viewModelScope.launch {
            runCatching {
                supabaseRepo.updateDecorations(
                    userId = auth.userId,
                    avatarDecorationId = userProfile.avatarDecorationId,
                    avatarFrameId = userProfile.avatarFrameId,
                    textEffectId = userProfile.textEffectId,
                    profileEffectId = userProfile.profileEffectId,
                    bannerThemeId = userProfile.bannerThemeId,
                    nameplateId = userProfile.nameplateId,
                    nameplateEmoji = userProfile.nameplateEmoji,
                    bannerEffectId = userProfile.bannerEffectId
                )
            }.onFailure { it.printStackTrace() }
        }
    }

    // The user's profile state: public lookups and profile and media uploads against Supabase,
    // writing each confirmed change through to local storage.
    fun fetchPublicProfile(userId: String, onResult: (CloudProfile?) -> Unit) {
        // Errors become null for the callback; nothing is stored in state.
        viewModelScope.launch {
            val p = runCatching { supabaseRepo.getPublicProfile(userId) }.getOrNull()
            onResult(p)
        }
    }

    /**
     * Failures give the callback an empty list; the history fetch below works the same way.
     */
    fun fetchPublicWatchlist(userId: String, onResult: (List<CloudWatchlistItem>) -> Unit) {
        viewModelScope.launch {
            val l = runCatching { supabaseRepo.fetchWatchlist(userId) }.getOrDefault(emptyList())
            onResult(l)
        }
    }

    fun fetchPublicWatchHistory(userId: String, onResult: (List<CloudHistoryItem>) -> Unit) {
        viewModelScope.launch {
            val l = runCatching { supabaseRepo.fetchWatchHistory(userId) }.getOrDefault(emptyList())
            onResult(l)
        }
    }

    /**
     * Null arguments keep the current local values. The merge is saved locally even without a
     * session; with one, only the non-null fields are sent and the cloud profile is then reloaded,
     * which merges again under loadCloudProfile's rules.
     */
    fun updateCloudProfile(
        displayName: String? = null,
        username: String? = null,
        bio: String? = null,
        bioFont: String? = null,
        avatarUrl: String? = null,
        bannerUrl: String? = null,
        favoriteAnime: String? = null,
        roles: List<String>? = null
    ) {
        val s = authState
        userProfile = userProfile.copy(
            displayName   = displayName   ?: userProfile.displayName,
            username      = username      ?: userProfile.username,
            bio           = bio           ?: userProfile.bio,
            bioFont       = bioFont       ?: userProfile.bioFont,
            avatarUrl     = avatarUrl     ?: userProfile.avatarUrl,
            bannerUrl     = bannerUrl     ?: userProfile.bannerUrl,
            favoriteAnime = favoriteAnime ?: userProfile.favoriteAnime,
            roles         = roles         ?: userProfile.roles
        )
        storage.saveUserProfile(userProfile)
        if (s !is AuthState.LoggedIn) return

        viewModelScope.launch {
            supabaseRepo.updateProfile(
                userId        = s.userId,
                displayName   = displayName,
                username      = username,
                bio           = bio,
                bioFont       = bioFont,
                avatarUrl     = avatarUrl,
                bannerUrl     = bannerUrl,
                favoriteAnime = favoriteAnime,
                roles         = roles
            )
            loadCloudProfile(s.userId)
        }
    }

    /** Upload raw image bytes with their content type as the avatar. */
    fun uploadAvatarBytes(bytes: ByteArray, mimeType: String = "image/png", onResult: ((Boolean, String?) -> Unit)? = null) {
        val s = authState
        viewModelScope.launch {
            if (s !is AuthState.LoggedIn) {
                _community.value = _community.value.copy(avatarUploadStatus = "Sign in required")
                onResult?.invoke(false, "Sign in required")
                return@launch
            }
            _community.value = _community.value.copy(avatarUploadStatus = "Uploading…")
            // Upload and profile update are two steps: a stored file whose URL could not be
            // written to the profile is reported as failed, with the URL passed to the callback.
            val uri = supabaseRepo.uploadMedia(s.userId, "avatars", bytes, mimeType)
            if (uri == null) {
                _community.value = _community.value.copy(avatarUploadStatus = "Upload failed")
                onResult?.invoke(false, "Upload failed")
                return@launch
            }
            val ok = supabaseRepo.updateProfile(s.userId, avatarUrl = uri)
            if (ok) {
                userProfile = userProfile.copy(avatarUrl = uri)
                storage.saveUserProfile(userProfile)
                _community.value = _community.value.copy(avatarUploadStatus = "Uploaded")
                onResult?.invoke(true, uri)
            } else {
                _community.value = _community.value.copy(avatarUploadStatus = "Saved file but couldn't update profile")
                onResult?.invoke(false, uri)
            }
        }
    }

    /**
     * Same two-step flow from a content Uri; a failed upload gives the callback null instead of a
     * message.
     */
    fun uploadAvatar(context: Context, uri: Uri, onResult: ((Boolean, String?) -> Unit)? = null) {
        val s = authState
        viewModelScope.launch {
            if (s !is AuthState.LoggedIn) {
                _community.value = _community.value.copy(avatarUploadStatus = "Sign in required")
                onResult?.invoke(false, "Sign in required")
                return@launch
            }
            _community.value = _community.value.copy(avatarUploadStatus = "Uploading…")
            val url = supabaseRepo.uploadMedia(context, s.userId, uri, "avatars")
            if (url == null) {
                _community.value = _community.value.copy(avatarUploadStatus = "Upload failed")
                onResult?.invoke(false, null)
                return@launch
            }
            val ok = supabaseRepo.updateProfile(s.userId, avatarUrl = url)
            if (ok) {
                userProfile = userProfile.copy(avatarUrl = url)
                storage.saveUserProfile(userProfile)
                _community.value = _community.value.copy(avatarUploadStatus = "Uploaded")
                onResult?.invoke(true, url)
            } else {
                _community.value = _community.value.copy(avatarUploadStatus = "Saved file but couldn't update profile")
                onResult?.invoke(false, url)
            }
        }
    }

    /**
     * Banner counterpart of uploadAvatar, writing bannerUploadStatus and bannerUrl.
     */
    fun uploadBanner(context: Context, uri: Uri, onResult: ((Boolean, String?) -> Unit)? = null) {
        val s = authState
        viewModelScope.launch {
            if (s !is AuthState.LoggedIn) {
                _community.value = _community.value.copy(bannerUploadStatus = "Sign in required")
                onResult?.invoke(false, "Sign in required")
                return@launch
            }
            _community.value = _community.value.copy(bannerUploadStatus = "Uploading…")
            val url = supabaseRepo.uploadMedia(context, s.userId, uri, "banners")
            if (url == null) {
                _community.value = _community.value.copy(bannerUploadStatus = "Upload failed")
                onResult?.invoke(false, null)
                return@launch
            }
            val ok = supabaseRepo.updateProfile(s.userId, bannerUrl = url)
            if (ok) {
                userProfile = userProfile.copy(bannerUrl = url)
                storage.saveUserProfile(userProfile)
                _community.value = _community.value.copy(bannerUploadStatus = "Uploaded")
                onResult?.invoke(true, url)
            } else {
                _community.value = _community.value.copy(bannerUploadStatus = "Saved file but couldn't update profile")
                onResult?.invoke(false, url)
            }
        }
    }

    // ---- Community Chat ----
    fun loadCommunityMessages(channel: String) {
        // Replaces the message list, then adds sender profiles for distinct non-blank user ids
        // and, with a session, this user's reactions for these messages. Both are merged into the
        // existing maps, so entries from other channels stay; a failure keeps what was set before
        // it.
        viewModelScope.launch {
            isCommunityLoading = true
            try {
                val messages = supabaseRepo.fetchCommunityMessages(channel)
                communityMessages = messages

                // Fetch profiles for users who sent these messages
                val userIds = messages.map { it.userId }.filter { it.isNotBlank() }.distinct()
                if (userIds.isNotEmpty()) {
                    val profiles = supabaseRepo.getProfilesByIds(userIds)
                    if (profiles.isNotEmpty()) {
                        communityProfilesMap = communityProfilesMap + profiles
                    }
                }

                // Fetch which reactions the current user has already made
                val messageIds = messages.map { it.id }.filter { it.isNotBlank() }
                if (messageIds.isNotEmpty() && authState is AuthState.LoggedIn) {
                    val reactionsMap = supabaseRepo.fetchUserReactions(messageIds)
                    userReactionsMap = userReactionsMap + reactionsMap
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isCommunityLoading = false
            }
        }
    }

    /**
     * Blank text returns without calling onComplete. A successful send earns 5 EXP and reloads the
     * channel; a failed result or an exception reports false.
     */
    fun sendCommunityMessage(
        channel: String = "general",
        text: String,
        replyToId: String? = null,
        replyToUsername: String? = null,
        replyToText: String? = null,
        replyToUserId: String? = null,
        isMention: Boolean = false,
        onComplete: (Boolean) -> Unit = {}
    ) {
        if (text.isBlank()) return
        viewModelScope.launch {
            isSendingCommunityMessage = true
            try {
                val result = supabaseRepo.sendCommunityMessage(
                    channel = channel,
                    content = text,
                    profile = userProfile,
                    replyToId = replyToId,
                    replyToUsername = replyToUsername,
                    replyToText = replyToText,
                    replyToUserId = replyToUserId,
                    isMention = isMention
                )
                if (result.isSuccess) {
                    // Reward with small amount of EXP for chat participation
                    addExp(5, "Community chat")
                    // Reload messages
                    val messages = supabaseRepo.fetchCommunityMessages(channel)
                    communityMessages = messages
                    onComplete(true)
                } else {
                    onComplete(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            } finally {
                isSendingCommunityMessage = false
            }
        }
    }

    // ---- Watch Together / Active Rooms ----
    fun loadActiveWatchRooms() {
        // Example: a room whose host last pinged eleven minutes ago is deleted, one at nine
        // minutes stays. The deletion runs before the live list is shown.
        viewModelScope.launch {
            isWatchRoomLoading = true
            try {
                val rooms = supabaseRepo.fetchActiveWatchTogetherRooms()
                // A room whose host has not been active for staleWatchRoomMs is removed.
                val (stale, live) = rooms.partition { System.currentTimeMillis() - it.hostLastActive > staleWatchRoomMs }
                supabaseRepo.deleteStaleWatchTogetherRooms(stale)
                activeWatchRoomsList = live
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isWatchRoomLoading = false
            }
        }
    }

    // The watch-together room actions, covering creating, joining, leaving, pinging, and closing
    // rooms.
    fun createWatchTogetherRoom(name: String, anime: Anime, episode: Int, providerId: String = "", isPrivate: Boolean = true, onCreated: (WatchTogetherRoom?) -> Unit) {
        // On success the room becomes active and its chat loads before onCreated is called.
        viewModelScope.launch {
            isCreatingWatchRoom = true

            try {
                val result = supabaseRepo.createWatchTogetherRoom(
                    name,
                    userProfile,
                    anime.id,
                    anime.title,
                    anime.cover,
                    anime.idMal,
                    episode,
                    providerId,
                    isPrivate
                )
                // A failed result and a thrown exception both end in onCreated(null); only the
                // exception is logged.
                result.fold(
                    onSuccess = { room ->
                        activeWatchRoom = room

                        loadWatchRoomChatMessages(room.id)
                        onCreated(room)
                    },
                    onFailure = {
                        onCreated(null)
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
                onCreated(null)
            } finally {
                isCreatingWatchRoom = false

            }
        }
    }

    /**
     * Same result handling as creation, using isWatchRoomLoading as the busy flag.
     */
    fun joinWatchTogetherRoom(roomIdOrCode: String, onComplete: (WatchTogetherRoom?) -> Unit = {}) {
        viewModelScope.launch {
            isWatchRoomLoading = true

            try {
                val result = supabaseRepo.joinWatchTogetherRoom(roomIdOrCode, userProfile)
                result.fold(
                    onSuccess = { room ->
                        activeWatchRoom = room

                        loadWatchRoomChatMessages(room.id)
                        onComplete(room)
                    },
                    onFailure = {
                        onComplete(null)
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(null)
            } finally {
                isWatchRoomLoading = false

            }
        }
    }

    /**
     * Local room state is cleared at once. The room is deleted only when asked and when the local
     * profile id is the host's; otherwise leaving sends nothing to the server.
     */
    fun leaveWatchTogetherRoom(closeRoomIfHost: Boolean = false) {
        val room = activeWatchRoom
        activeWatchRoom = null

        watchRoomChatMessages = emptyList()

        if (room != null && closeRoomIfHost && room.hostId == userProfile.id) {
            viewModelScope.launch {
                try {
                    supabaseRepo.deleteWatchTogetherRoom(room.id)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * No-op without an active room; loadActiveWatchRooms uses these pings to decide which rooms
     * are stale.
     */
    fun pingWatchRoomHostActivity() {
        val room = activeWatchRoom ?: return
        viewModelScope.launch {
            try {
                supabaseRepo.pingHostActivity(room.id)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Local room state is cleared only when the deleted room is the active one and the delete did
     * not throw.
     */
    fun closeWatchTogetherRoom(roomId: String) {
        viewModelScope.launch {
            try {
                supabaseRepo.deleteWatchTogetherRoom(roomId)
                if (activeWatchRoom?.id == roomId) {
                    activeWatchRoom = null

                    watchRoomChatMessages = emptyList()

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Watch-together room sync, chat and notification actions.
    fun updateWatchPlaybackState(episode: Int?, providerId: String?, isPlaying: Boolean?, positionMs: Long?) {
        // Null arguments are passed through unchanged; the room is replaced by the server's copy
        // only when the update succeeds.
        val room = activeWatchRoom ?: return
        viewModelScope.launch {
            try {
                supabaseRepo.updateWatchTogetherPlayback(room.id, episode, providerId, isPlaying, positionMs)
                    .getOrNull()?.let { updated -> activeWatchRoom = updated }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * onSynced only runs when the room is still found on the server; otherwise the current room
     * stays.
     */
    fun refreshWatchRoomState(onSynced: ((WatchTogetherRoom) -> Unit)? = null) {
        val room = activeWatchRoom ?: return
        viewModelScope.launch {
            try {
                supabaseRepo.fetchWatchTogetherRoom(room.id)?.let { freshRoom ->
                    activeWatchRoom = freshRoom
                    onSynced?.invoke(freshRoom)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The default reads the active room at call time; a null id does nothing.
     */
    fun loadWatchRoomChatMessages(roomId: String? = activeWatchRoom?.id) {
        val resolvedRoomId = roomId ?: return
        viewModelScope.launch {
            try {
                watchRoomChatMessages = supabaseRepo.fetchCommunityMessages("wt_$resolvedRoomId")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns silently without an active room or with blank text. A failed result reports false
     * and leaves before the reload; room chat grants no EXP.
     */
    fun sendWatchRoomChatMessage(text: String, onComplete: (Boolean) -> Unit = {}) {
        val room = activeWatchRoom ?: return
        if (text.isBlank()) return
        viewModelScope.launch {
            try {
                supabaseRepo.sendCommunityMessage(
                    "wt_${room.id}",
                    text,
                    userProfile
                )
                    .onFailure {
                        onComplete(false)
                        return@launch
                    }
                watchRoomChatMessages = supabaseRepo.fetchCommunityMessages("wt_${room.id}")
                onComplete(true)
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            }
        }
    }

    /**
     * The user id is taken at call time; without a session the local profile id is used.
     */
    fun loadNotifications(isSilent: Boolean = false) {
        val sessionUserId = (authState as? AuthState.LoggedIn)?.userId
            ?: userProfile.id
        viewModelScope.launch { LoadNotifications(isSilent, this@MainViewModel, sessionUserId)() }
    }

    fun testPushNotification() {
        val context = getApplication<Application>().applicationContext
        viewModelScope.launch { showTestPushNotification(context) }
    }

    fun markNotificationAsRead(id: String) {
        // The local list is marked read before the server call and is not rolled back if that call
        // fails. A broadcast (user_id null) is shared by every account, so it is marked read on
        // this device only.
        val broadcast = notifications.find { it.id == id }?.userId == null
        if (broadcast) storage.markNotificationReadLocal(id)
        notifications = notifications.map { if (it.id == id) it.copy(isRead = true) else it }
        viewModelScope.launch {
            try {
                if (!broadcast) supabaseRepo.markNotificationAsRead(id)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun markAllNotificationsAsRead() {
        // Needs a session; without one nothing changes.
        val userId = (authState as? AuthState.LoggedIn)?.userId ?: return
        // Marked read locally first; if the server call fails the list stays read until reloaded.
        // The server marks the user's own rows; broadcasts are recorded on this device.
        storage.markAllNotificationsReadLocal(notifications.filter { it.userId.isNullOrBlank() }.map { it.id })
        notifications = notifications.map { it.copy(isRead = true) }
        viewModelScope.launch {
            try {
                supabaseRepo.markAllNotificationsAsRead(userId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun deleteNotification(id: String) {
        // Removed locally first and not restored if the delete fails. A broadcast is hidden on this
        // device only, as the row is every account's.
        val broadcast = notifications.find { it.id == id }?.userId == null
        if (broadcast) storage.deleteNotificationLocal(id)
        notifications = notifications.filter { it.id != id }
        viewModelScope.launch {
            try {
                if (!broadcast) supabaseRepo.deleteNotification(id)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A blank query clears results without a request; a failed search leaves an empty list.
     */
    fun adminSearchUsers(query: String) {
        if (query.isBlank()) {
            adminSearchResults = emptyList()
            return
        }
        viewModelScope.launch {
            isAdminSearching = true
            try {
                adminSearchResults = supabaseRepo.adminSearchUsers(query)
            } catch (e: Exception) {
                e.printStackTrace()
                adminSearchResults = emptyList()
            } finally {
                isAdminSearching = false
            }
        }
    }

    fun claimNotificationReward(notif: AppNotification, onComplete: (Boolean) -> Unit = {}) {
        // An already claimed notification returns without calling onComplete.
        if (notif.isClaimed) return
        // The claim flag, read flag and 100 EXP are applied locally before the server confirms;
        // onComplete(false) reports a failed write but nothing here undoes them. A broadcast
        // (user_id null) is every account's row, so its claim is kept on this device only.
        val broadcast = notif.userId == null
        if (broadcast) {
            storage.markNotificationReadLocal(notif.id)
            storage.markNotificationClaimedLocal(notif.id)
        }
        notifications = notifications.map {
            if (it.id == notif.id) it.copy(isClaimed = true, isRead = true) else it
        }
        
        val cleanTitle = notif.title.ifBlank { "Reward Claimed" }
        // The reward is a fixed 100 EXP; addExp saves it and may push it to the cloud.
        addExp(100, "Notification Reward: $cleanTitle")
        viewModelScope.launch {
            try {
                if (!broadcast) supabaseRepo.markNotificationClaimed(notif.id)
                onComplete(true)
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            }
        }
    }

    /**
     * On success the notification list reloads so the sender also sees the broadcast; onComplete
     * gets the result either way.
     */
    fun sendAdminBroadcast(title: String, message: String, type: String = "global", imageUrl: String? = null, actionUrl: String? = null, actionLabel: String? = null, onComplete: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            isSendingAdminNotification = true
            try {
                val result = supabaseRepo.sendAdminBroadcast(title, message, type, imageUrl, actionUrl, actionLabel, userProfile)
                if (result.isSuccess) {
                    loadNotifications()
                }
                onComplete(result.isSuccess)
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            } finally {
                isSendingAdminNotification = false
            }
        }
    }

    // Admin direct notifications, the owner check, welcome template loading and saving, and
    // updating a user's roles and admin status.
    // ==================== NOTIFICATION APIs ====================
    fun sendAdminDirectNotification(targetUserId: String, title: String, message: String, type: String, imageUrl: String? = null, actionUrl: String? = null, actionLabel: String? = null, onComplete: (Boolean) -> Unit) {
        // Same flow as the broadcast, addressed to one user id.
        viewModelScope.launch {
            isSendingAdminNotification = true
            try {
                val success = supabaseRepo.sendAdminDirectNotification(targetUserId, title, message, type, imageUrl, actionUrl, actionLabel, userProfile)
                if (success.isSuccess) {
                    loadNotifications()
                }
                onComplete(success.isSuccess)
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            } finally {
                isSendingAdminNotification = false
            }
        }
    }

    // ==================== DUAL ADMIN CLIENT-SIDE DETECTION ====================
    fun isCurrentUserOwner(): Boolean {
        // True if any roles entry or the single role equals OWNER ignoring case; roles ["admin",
        // "owner"] pass, and so does role "Owner" alone.
        val userRoles = userProfile.roles
        val userRole = userProfile.role
        
        // Check roles list
        if (userRoles.any { it.equals("OWNER", ignoreCase = true) }) return true
        // Check single role string
        return userRole?.equals("OWNER", ignoreCase = true) == true
    }

    // Welcome template config loading
    fun loadWelcomeTemplate() {
        // A null or failed fetch keeps the stored template.
        viewModelScope.launch {
            try {
                val config = supabaseRepo.fetchWelcomeTemplate()
                if (config != null) {
                    welcomeConfig = config
                    storage.saveWelcomeNotificationConfig(config)
                }
            } catch (e: Exception) {
                // Silently fail
            }
        }
    }

    /**
     * Local state and storage change first; the cloud result only reaches the callback and does
     * not undo the local change.
     */
    fun saveWelcomeTemplateConfig(newConfig: WelcomeNotificationConfig, onComplete: ((Boolean) -> Unit)? = null) {
        welcomeConfig = newConfig
        storage.saveWelcomeNotificationConfig(newConfig)
        viewModelScope.launch {
            val success = supabaseRepo.saveWelcomeTemplate(newConfig)
            onComplete?.invoke(success)
        }
    }

    fun updateTargetUserRolesAndAdmin(targetUserId: String, targetUsername: String, isAdmin: Boolean, roles: List<String>, onComplete: (Boolean) -> Unit) {
        // Checked before the busy flag is set, so a refused call reports false at once and never
        // touches isUpdatingUserRoles.
        if (!isCurrentUserOwner()) {
            onComplete(false) // Only Owner can make designations!
            return
        }
        isUpdatingUserRoles = true
        viewModelScope.launch {
            // The notice goes out only after a successful role update, and its failure does not
            // change the result given to onComplete.
            val success = supabaseRepo.updateUserRolesAndAdmin(targetUserId, isAdmin, roles)
            if (success) {
                // Send a designation notification to the target user
                val title = if (isAdmin) "Promoted to Administrator" else if (roles.contains("OWNER")) "Designated as Owner" else "Roles Updated"
                val message = if (isAdmin) "You have been granted Administrator permissions by the App Owner." else "Your assigned roles are now: ${roles.joinToString().ifBlank { "Member" }}."
                try {
                    val ownerProfile = userProfile.copy(role = "Owner 👑")
                    supabaseRepo.sendAdminDirectNotification(
                        targetUserId = targetUserId,
                        title = "👑 $title",
                        message = message,
                        type = "admin",
                        senderProfile = ownerProfile
                    )
                } catch (e: Exception) {
                    // Ignore errors on notification broadcast
                }
            }
            isUpdatingUserRoles = false
            onComplete(success)
        }
    }

    fun editCommunityMessage(messageId: String, channel: String, newText: String, onComplete: (Boolean) -> Unit) {
        // Optimistic update
        communityMessages = communityMessages.map {
            if (it.id == messageId) it.copy(message = newText) else it
        }
        viewModelScope.launch {
            try {
                // On success the channel reloads from the server; on failure the locally edited
                // text stays in the list.
                val res = supabaseRepo.editCommunityMessage(messageId, newText)
                if (res.isSuccess) {
                    communityMessages = supabaseRepo.fetchCommunityMessages(channel)
                    onComplete(true)
                } else {
                    onComplete(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            }
        }
    }

    /**
     * Same optimistic pattern as editing: the message disappears at once and the channel reloads
     * on success.
     */
    fun deleteCommunityMessage(messageId: String, channel: String, onComplete: (Boolean) -> Unit = {}) {
        // Optimistic remove
        communityMessages = communityMessages.filter { it.id != messageId }
        viewModelScope.launch {
            try {
                val res = supabaseRepo.deleteCommunityMessage(messageId)
                if (res.isSuccess) {
                    communityMessages = supabaseRepo.fetchCommunityMessages(channel)
                    onComplete(true)
                } else {
                    onComplete(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            }
        }
    }

    /**
     * Without a session nothing happens. Adding or removing depends on this user's own reaction
     * set, not on the count; counts never drop below zero and a zero count is removed. Example:
     * count 1 and removing leaves no entry, count 3 and adding gives 4.
     */
    fun toggleCommunityReaction(messageId: String, emoji: String) {
        if (authState !is AuthState.LoggedIn) return

        // Local state mutation for optimistic update
        val currentSet = userReactionsMap[messageId] ?: emptySet()
        val isRemoving = currentSet.contains(emoji)
        val newSet = if (isRemoving) currentSet - emoji else currentSet + emoji
        
        userReactionsMap = userReactionsMap + (messageId to newSet)

        communityMessages = communityMessages.map { msg ->
            if (msg.id == messageId) {
                val updatedCounts = (msg.reactions ?: emptyMap()).toMutableMap()
                val currentCount = updatedCounts[emoji] ?: 0
                if (isRemoving) {
                    val newCount = (currentCount - 1).coerceAtLeast(0)
                    if (newCount > 0) {
                        updatedCounts[emoji] = newCount
                    } else {
                        updatedCounts.remove(emoji)
                    }
                } else {
                    updatedCounts[emoji] = currentCount + 1
                }
                msg.copy(reactions = updatedCounts)
            } else {
                msg
            }
        }

        viewModelScope.launch {
            try {
                // The server toggle runs without a rollback if it fails.
                supabaseRepo.toggleCommunityReaction(messageId, emoji)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The local activity fields change in all cases; only with a session is the activity pushed,
     * using the repository's default for the last argument.
     */
    fun updateCurrentActivity(
        activity: String?,
        activityType: String? = null,
        targetId: String? = null
    ) {
        myCurrentActivity = activity
        myCurrentActivityType = activityType
        myCurrentActivityTargetId = targetId
        val userId = (authState as? AuthState.LoggedIn)?.userId
        if (userId != null) {
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    supabaseRepo.updateUserActivity(userId, activity, activityType, targetId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The trimmed query is searched; a failure keeps the previous results.
     */
    fun searchSocialUsers(query: String) {
        val q = query.trim()
        if (q.isBlank()) {
            socialUserSearchResults = emptyList()
            isSocialUserSearching = false
            return
        }
        viewModelScope.launch {
            isSocialUserSearching = true
            try {
                socialUserSearchResults = supabaseRepo.searchUsers(q)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isSocialUserSearching = false
            }
        }
    }

    fun loadActiveOnlineUsers() {
        viewModelScope.launch {
            isActiveUsersLoading = true
            try {
                activeOnlineUsers = supabaseRepo.fetchActiveUsers(50)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isActiveUsersLoading = false
            }
        }
    }

    fun selectWatchTimeRankingTimeframe(timeframe: String) {
        watchTimeRankingTimeframe = timeframe
        loadWatchTimeRankings(timeframe)
    }

    /**
     * With a session a stats push is launched first; it runs in its own coroutine, so the rankings
     * fetch does not wait for it.
     */
    fun loadWatchTimeRankings(timeframe: String = watchTimeRankingTimeframe) {
        viewModelScope.launch {
            isWatchTimeRankingLoading = true
            try {
                // Push local watch-time records to the cloud before fetching the rankings
                if (authState is AuthState.LoggedIn) {
                    syncTimeSpentAndReadingToCloud()
                }
                watchTimeRankings = supabaseRepo.fetchWatchTimeRankings(timeframe, 100)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isWatchTimeRankingLoading = false
            }
        }
    }

    /**
     * Without a session this returns before any request.
     */
    fun loadRecentDmPartners() {
        val currentUserId = when (val state = authState) {
            is AuthState.LoggedIn -> state.userId ?: return
            else -> return
        }
        viewModelScope.launch {
            isRecentDmsLoading = true
            try {
                recentDmPartners = supabaseRepo.fetchRecentDmPartners(currentUserId)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isRecentDmsLoading = false
            }
        }
    }

    fun openDirectChat(partner: CloudProfile) {
        activeDmPartnerProfile = partner
        loadDirectChatMessages(partner.id)
    }

    /**
     * The channel id comes from the current and the partner user ids.
     */
    fun loadDirectChatMessages(partnerUserId: String) {
        val authUserId = when (val state = authState) {
            is AuthState.LoggedIn -> state.userId ?: return
            else -> return
        }
        val dmChannel = supabaseRepo.getDmChannelId(authUserId, partnerUserId)
        viewModelScope.launch {
            isDirectChatLoading = true
            try {
                directChatMessages = supabaseRepo.loadDirectMessages(dmChannel)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isDirectChatLoading = false
            }
        }
    }

    // DM Messaging scope
    fun sendDirectMessage(partnerUserId: String, text: String, replyToId: String? = null, replyToUsername: String? = null, replyToText: String? = null, onComplete: (Boolean) -> Unit) {
        // Blank text or no session returns without calling onComplete. The channel id is computed
        // before launching so the reload reads the same channel. Success earns 5 EXP, reloads the
        // conversation and refreshes the partner list.
        if (text.isBlank()) return
        val auth = authState
        val myUserId = (if (auth is AuthState.LoggedIn) auth.userId else null) ?: return
        val dmChannelId = supabaseRepo.getDmChannelId(myUserId, partnerUserId)

        viewModelScope.launch {
            isSendingDirectMessage = true
            try {
                val result = supabaseRepo.sendDirectMessage(partnerUserId, text, replyToId, replyToUsername, replyToText, userProfile)
                if (result.isSuccess) {
                    addExp(5, "Direct Chat")
                    // Reload the conversation so the new message shows up
                    val msgs = supabaseRepo.loadDirectMessages(dmChannelId)
                    directChatMessages = msgs
                    loadRecentDmPartners()
                    onComplete(true)
                } else {
                    onComplete(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            } finally {
                isSendingDirectMessage = false
            }
        }
    }

    /**
     * Falls back to the local profile id, then to an empty id, so a channel string is returned
     * even without a session.
     */
    fun getDmChannelId(partnerUserId: String): String {
        val auth = authState
        val myUserId = (if (auth is AuthState.LoggedIn) auth.userId else null) ?: userProfile.id ?: ""
        return supabaseRepo.getDmChannelId(myUserId, partnerUserId)
    }

    /**
     * Uses the community delete call for the message, then reloads this DM channel.
     */
    fun deleteDirectMessage(messageId: String, partnerUserId: String, onComplete: (Boolean) -> Unit = {}) {
        val auth = authState
        val myUserId = (if (auth is AuthState.LoggedIn) auth.userId else null) ?: return
        val dmChannelId = supabaseRepo.getDmChannelId(myUserId, partnerUserId)

        viewModelScope.launch {
            try {
                val res = supabaseRepo.deleteCommunityMessage(messageId)
                if (res.isSuccess) {
                    val msgs = supabaseRepo.loadDirectMessages(dmChannelId)
                    directChatMessages = msgs
                    onComplete(true)
                } else {
                    onComplete(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            }
        }
    }

    // --- Sync logic ---
    internal suspend fun syncToCloud(userId: String) {
        // Uploads whole lists: each watchlist and history entry in state is mapped to its cloud
        // row and sent in one call per list. A history failure does not undo the earlier watchlist
        // upload.
        withContext(Dispatchers.IO) {
            try {
                val localWatchlist = watchlist
                // Map to Cloud format
                val cloudWatchlist = localWatchlist.map { item ->
                    CloudWatchlistItem(
                        userId = userId,
                        animeId = item.animeId,
                        title = item.title,
                        cover = item.cover,
                        banner = item.banner,
                        score = item.score,
                        genres = item.genres,
                        episodes = item.episodes,
                        status = item.status,
                        progressEpisode = item.progressEpisode,
                        releaseYear = item.releaseYear,
                        customTags = item.customTags
                    )
                }
                supabaseRepo.syncWatchlist(userId, cloudWatchlist)

                val localHistory = history
                val cloudHistory = localHistory.map { item ->
                    CloudHistoryItem(
                        userId = userId,
                        animeId = item.animeId,
                        title = item.title,
                        cover = item.cover,
                        banner = item.banner,
                        lastEpisode = item.lastEpisode,
                        totalEpisodes = item.totalEpisodes,
                        positionMs = item.positionMs,
                        durationMs = item.durationMs
                    )
                }
                supabaseRepo.syncWatchHistory(userId, cloudHistory)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Pulling watchlist, history and profile data from the cloud into local storage, and pushing
    // single watchlist or history entries up to the cloud.
    suspend fun syncFromCloud(userId: String) {
        // Watchlist rows are passed to storage, history rows only where cloud progress is at least
        // local, then manga history, novel history and bookmarks from the profile JSON, and the
        // privacy flags. State is refreshed afterwards on the main thread.
        withContext(Dispatchers.IO) {
            try {
                // Watchlist
                val cloudWatchlist = supabaseRepo.fetchWatchlist(userId)
                cloudWatchlist.forEach { item ->
                    storage.addToWatchlistFromCloud(
                        animeId = item.animeId,
                        title = item.title,
                        cover = item.cover,
                        banner = item.banner,
                        score = item.score,
                        genres = item.genres ?: emptyList(),
                        episodes = item.episodes,
                        status = item.status ?: "plan_to_watch",
                        progressEpisode = item.progressEpisode ?: 0,
                        releaseYear = item.releaseYear,
                        customTags = item.customTags ?: emptyList()
                    )
                }
                // History — smart merge: keep the higher episode (furthest progress).
                val cloudHistory = supabaseRepo.fetchWatchHistory(userId)
                cloudHistory.forEach { item ->
                    val local = history.firstOrNull { it.animeId == item.animeId }
                    // Example: local episode 5 and cloud episode 4 keep the local entry; cloud
                    // episode 5 or more overwrites it, position and duration included.
                    if (local == null || item.lastEpisode >= local.lastEpisode) {
                        storage.addToHistoryFromCloud(
                            animeId        = item.animeId,
                            title          = item.title,
                            cover          = item.cover,
                            banner         = item.banner,
                            lastEpisode    = item.lastEpisode,
                            totalEpisodes  = item.totalEpisodes,
                            positionMs     = item.positionMs  ?: 0L,
                            durationMs     = item.durationMs  ?: 0L
                        )
                    }
                }

                val profile = supabaseRepo.getProfile(userId)
                if (profile != null) {
                    // Replayed in reverse of the JSON's order, so the first JSON entry is recorded
                    // last.
                    parsePublicMangaHistory(profile.mangaHistoryJson).asReversed().forEach { item ->
                        val existing = storage.getMangaHistoryItem(item.mangaId)
                        storage.recordMangaProgress(
                            mangaId = item.mangaId,
                            title = item.title,
                            poster = item.poster ?: existing?.poster,
                            type = item.type,
                            chapterId = item.chapterId.ifBlank { existing?.chapterId.orEmpty() },
                            chapterNumber = item.chapterNumber.ifBlank { existing?.chapterNumber ?: "1" },
                            chapterTitle = item.chapterTitle ?: existing?.chapterTitle,
                            pageIndex = when {
                                // A positive cloud page wins; else the local page is kept only
                                // when the resolved chapter is the same one, else 0. Example:
                                // cloud page 0 for the chapter open locally at page 7 keeps 7.
                                item.pageIndex > 0 -> item.pageIndex
                                existing != null && item.chapterId.ifBlank { existing.chapterId.orEmpty() } == existing.chapterId -> existing.pageIndex
                                else -> 0
                            },
                            pageCount = when {
                                item.pageCount > 0 -> item.pageCount
                                existing != null && item.chapterId.ifBlank { existing.chapterId.orEmpty() } == existing.chapterId -> existing.pageCount
                                else -> 0
                            }
                        )
                    }

                    parsePublicNovelHistory(profile.novelHistoryJson).asReversed().forEach { item ->
                        storage.recordNovelProgress(
                            slug = item.slug,
                            title = item.title,
                            cover = item.cover,
                            lastChapterSlug = item.lastChapterSlug,
                            lastChapterTitle = item.lastChapterTitle
                        )
                    }

                    parsePublicMangaBookmarks(profile.mangaBookmarksJson).asReversed().forEach { item ->
                        if (!storage.isMangaBookmarked(item.mangaId)) {
                            storage.toggleMangaBookmark(
                                mangaId = item.mangaId,
                                title = item.title,
                                poster = item.poster,
                                type = item.type,
                                latestChapter = item.latestChapter
                            )
                        }
                    }

                    // Also restore private settings from profile if they exist there
                    userProfile = userProfile.copy(
                        isWatchlistPrivate = profile.isWatchlistPrivate ?: userProfile.isWatchlistPrivate,
                        isWatchHistoryPrivate = profile.isHistoryPrivate ?: userProfile.isWatchHistoryPrivate,
                        isMangaPrivate = profile.isMangaPrivate ?: userProfile.isMangaPrivate,
                        isNovelPrivate = profile.isNovelPrivate ?: userProfile.isNovelPrivate
                    )
                    storage.saveUserProfile(userProfile)
                }

                // Runs on the main dispatcher because this step and the count write change state
                // the UI reads.
                withContext(Dispatchers.Main) {
                    syncFromCloudStep(this@MainViewModel)
                    animeWatchedCount.intValue = history.size
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    // Uploads the local watchlist entry for this anime when logged in
    private fun syncWatchlistItemToCloud(animeId: Int) {
        val session = authState as? AuthState.LoggedIn ?: return
        // An item missing from the list returns before launching; removals go through
        // deleteWatchlistItemFromCloud.
        val item = watchlist.firstOrNull { it.animeId == animeId } ?: return
        viewModelScope.launch(Dispatchers.IO) {
            supabaseRepo.upsertWatchlistItem(session.userId, CloudWatchlistItem(
                userId         = session.userId,
                animeId        = item.animeId,
                title          = item.title,
                cover          = item.cover,
                banner         = item.banner,
                score          = item.score,
                genres         = item.genres,
                episodes       = item.episodes,
                status         = item.status,
                progressEpisode= item.progressEpisode,
                releaseYear    = item.releaseYear,
                customTags     = item.customTags
            ))
        }
    }

    // Uploads the local history entry for this anime when logged in
    private fun syncHistoryItemToCloud(animeId: Int) {
        val session = authState as? AuthState.LoggedIn ?: return
        val item = history.firstOrNull { it.animeId == animeId } ?: return
        viewModelScope.launch(Dispatchers.IO) {
            supabaseRepo.upsertWatchHistory(session.userId, CloudHistoryItem(
                userId        = session.userId,
                animeId       = item.animeId,
                title         = item.title,
                cover         = item.cover,
                banner        = item.banner,
                lastEpisode   = item.lastEpisode,
                totalEpisodes = item.totalEpisodes,
                positionMs    = item.positionMs,
                durationMs    = item.durationMs
            ))
        }
    }

    /**
     * Needs only the id; the item is already gone locally when this runs.
     */
    private fun deleteWatchlistItemFromCloud(animeId: Int) {
        val loggedIn = authState as? AuthState.LoggedIn ?: return
        viewModelScope.launch(Dispatchers.IO) {
            supabaseRepo.deleteWatchlistItem(loggedIn.userId, animeId)
        }
    }

    /**
     * Builds JSON snapshots of the first 25 manga history entries, 20 novel history entries and 25
     * bookmarks in storage order, merges time totals with the cached cloud profile, and writes all
     * of it plus the privacy flags in one profile update on IO.
     */
    fun syncTimeSpentAndReadingToCloud() {
        val loggedIn = authState as? AuthState.LoggedIn ?: return
        val userId = loggedIn.userId ?: return
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val record = storage.getTimeSpentRecord(userId)
                
                val mangaJson = JSONArray().apply {
                    storage.getMangaHistory().take(25).forEach { item ->
                        put(JSONObject().apply {
                            put("mangaId", item.mangaId)
                            put("title", item.title)
                            put("poster", item.poster ?: "")
                            put("type", item.type ?: "Manga")
                            put("chapterId", item.chapterId)
                            put("chapterNumber", item.chapterNumber)
                            put("chapterTitle", item.chapterTitle ?: "")
                            put("pageIndex", item.pageIndex)
                            put("pageCount", item.pageCount)
                            put("updatedAt", item.updatedAt)
                        })
                    }
                }.toString()
                
                val novelJson = JSONArray().apply {
                    storage.getNovelHistory().take(20).forEach { item ->
                        put(JSONObject().apply {
                            put("slug", item.slug)
                            put("title", item.title)
                            put("cover", item.cover)
                            put("lastChapterSlug", item.lastChapterSlug)
                            put("lastChapterTitle", item.lastChapterTitle)
                            put("timestamp", item.timestamp)
                        })
                    }
                }.toString()
                
                val bookmarkJson = JSONArray().apply {
                    storage.getMangaBookmarks().take(25).forEach { item ->
                        put(JSONObject().apply {
                            put("mangaId", item.mangaId)
                            put("title", item.title)
                            put("poster", item.poster ?: "")
                            put("type", item.type ?: "Manga")
                            put("latestChapter", item.latestChapter ?: "")
                            put("updatedAt", item.updatedAt)
                        })
                    }
                }.toString()

                // All-time totals take the higher of local and cloud; cloud daily/weekly values
                // only count when the cloud profile was last active today.
                val cloudProfile = cloudProfile
                val todayStr = TimeSpentRecord.getTodayDateString()
                val isSameDay = cloudProfile?.lastActiveDate == todayStr

                val targetAllAnime = Math.max(record.allTime.animeSeconds, cloudProfile?.timeSpentAnime ?: 0L)
                val targetAllManga = Math.max(record.allTime.mangaSeconds, cloudProfile?.timeSpentManga ?: 0L)
                val targetAllNovel = Math.max(record.allTime.novelSeconds, cloudProfile?.timeSpentNovel ?: 0L)
                val targetAllApp = Math.max(record.allTime.appSeconds, cloudProfile?.timeSpentApp ?: 0L)

                // Daily and weekly sums count anime, manga and novel only, capped by the all-time
                // media sum. Example: local daily 1200 s, cloud daily 1800 s today and a media
                // total of 1500 s give 1500.
                val mediaSum = targetAllAnime + targetAllManga + targetAllNovel
                val targetAllSum = mediaSum + targetAllApp

                val localDailySum = (record.daily.animeSeconds + record.daily.mangaSeconds + record.daily.novelSeconds).coerceAtLeast(0L)
                val localWeeklySum = (record.weekly.animeSeconds + record.weekly.mangaSeconds + record.weekly.novelSeconds).coerceAtLeast(0L)
                val mediaCap = mediaSum.coerceAtLeast(0L)

                val dailyCandidate = if (isSameDay) {
                    Math.max(localDailySum, Math.min(cloudProfile?.dailyTimeSpent ?: 0L, mediaCap))
                } else {
                    localDailySum
                }
                val targetDailySum = Math.min(dailyCandidate, mediaCap)

                val cloudWeekly = if (isSameDay) Math.min(cloudProfile?.weeklyTimeSpent ?: 0L, mediaCap) else 0L
                // Weekly follows the same rule; a cloud weekly from another day counts as 0.
                val targetWeeklySum = Math.min(Math.max(localWeeklySum, cloudWeekly), mediaCap)

                supabaseRepo.updateProfile(
                    userId = userId,
                    timeSpentAnime = targetAllAnime,
                    timeSpentManga = targetAllManga,
                    timeSpentNovel = targetAllNovel,
                    timeSpentApp = targetAllApp,
                    totalTimeSpent = targetAllSum,
                    weeklyTimeSpent = targetWeeklySum,
                    dailyTimeSpent = targetDailySum,
                    mangaHistoryJson = mangaJson,
                    novelHistoryJson = novelJson,
                    mangaBookmarksJson = bookmarkJson,
                    isWatchlistPrivate = userProfile.isWatchlistPrivate,
                    isWatchHistoryPrivate = userProfile.isWatchHistoryPrivate,
                    isMangaPrivate = userProfile.isMangaPrivate,
                    isNovelPrivate = userProfile.isNovelPrivate
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Cached detail screen data
    data class CachedNovelDetail(val detail: NovelDetail, val chapters: List<NovelChapter>, val maxPage: Int)
    /**
     * Saves a fresh record locally first, then zeroes the cloud when there is a session;
     * onComplete runs in both cases, also after a failed cloud call.
     */
    fun resetTimeSpentStats(onComplete: (() -> Unit)?) {
        val userId = (authState as? AuthState.LoggedIn)?.userId
        viewModelScope.launch {
            val updated = TimeSpentRecord().checkAndReset()

            // Optimistic local update
            storage.saveTimeSpentRecord(updated, userId)
            timeSpentRecord = updated
            userProfile = userProfile.copy(
                timeSpentAnime = 0L,
                timeSpentManga = 0L,
                timeSpentNovel = 0L,
                timeSpentTotal = 0L
            )
            storage.saveUserProfile(userProfile)

            if (userId.isNullOrBlank()) {
                onComplete?.invoke()
                return@launch
            }

            // Cloud persist; the cached cloud profile is only cleared once the update went through
            try {
                supabaseRepo.updateProfile(
                    userId = userId,
                    timeSpentAnime = 0L,
                    timeSpentManga = 0L,
                    timeSpentNovel = 0L,
                    totalTimeSpent = 0L,
                    weeklyTimeSpent = 0L,
                    dailyTimeSpent = 0L
                )
                // Daily totals are zeroed here and in the cloud call but not in userProfile above.
                // A null cloudProfile stays null.
                cloudProfile = cloudProfile?.copy(
                    timeSpentAnime = 0L,
                    timeSpentManga = 0L,
                    timeSpentNovel = 0L,
                    timeSpentTotal = 0L,
                    weeklyTimeSpent = 0L,
                    dailyTimeSpent = 0L
                )
            } catch (_: Exception) {}

            onComplete?.invoke()
        }
    }

    /**
     * Null keeps a flag; the merged profile is saved and all four flags are pushed, not only the
     * changed ones.
     */
    fun updatePrivacySettings(
        isWatchlistPrivate: Boolean? = null,
        isWatchHistoryPrivate: Boolean? = null,
        isMangaPrivate: Boolean? = null,
        isNovelPrivate: Boolean? = null
    ) {
        val newProfile = userProfile.copy(
            isWatchlistPrivate = isWatchlistPrivate ?: userProfile.isWatchlistPrivate,
            isWatchHistoryPrivate = isWatchHistoryPrivate ?: userProfile.isWatchHistoryPrivate,
            isMangaPrivate = isMangaPrivate ?: userProfile.isMangaPrivate,
            isNovelPrivate = isNovelPrivate ?: userProfile.isNovelPrivate
        )
        userProfile = newProfile
        storage.saveUserProfile(newProfile)

        val userId = (authState as? AuthState.LoggedIn)?.userId
        if (userId != null) {
            viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                try {
                    supabaseRepo.updateProfile(
                        userId = userId,
                        isWatchlistPrivate = newProfile.isWatchlistPrivate,
                        isWatchHistoryPrivate = newProfile.isWatchHistoryPrivate,
                        isMangaPrivate = newProfile.isMangaPrivate,
                        isNovelPrivate = newProfile.isNovelPrivate
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Reads the array that syncTimeSpentAndReadingToCloud writes. Missing fields get defaults, a
     * blank poster or chapter title becomes null, a missing updatedAt takes the current time, and
     * any malformed entry makes the whole result empty.
     */
    fun parsePublicMangaHistory(json: String?): List<MangaHistoryItem> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        MangaHistoryItem(
                            mangaId = o.optString("mangaId"),
                            title = o.optString("title"),
                            poster = o.optString("poster").ifBlank { null },
                            type = o.optString("type", "Manga"),
                            chapterId = o.optString("chapterId", ""),
                            chapterNumber = o.optString("chapterNumber", ""),
                            chapterTitle = o.optString("chapterTitle").ifBlank { null },
                            pageIndex = o.optInt("pageIndex", 0),
                            pageCount = o.optInt("pageCount", 0),
                            updatedAt = o.optLong("updatedAt", System.currentTimeMillis())
                        )
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Novel counterpart; a missing timestamp becomes 0 rather than the current time.
     */
    fun parsePublicNovelHistory(json: String?): List<NovelHistoryItem> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        NovelHistoryItem(
                            slug = o.optString("slug"),
                            title = o.optString("title"),
                            cover = o.optString("cover"),
                            lastChapterSlug = o.optString("lastChapterSlug"),
                            lastChapterTitle = o.optString("lastChapterTitle"),
                            timestamp = o.optLong("timestamp", 0L)
                        )
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Bookmark counterpart with the same blank-to-null and updatedAt rules as the manga history
     * parser.
     */
    fun parsePublicMangaBookmarks(json: String?): List<MangaBookmarkItem> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        MangaBookmarkItem(
                            mangaId = o.optString("mangaId"),
                            title = o.optString("title"),
                            poster = o.optString("poster").ifBlank { null },
                            type = o.optString("type", "Manga"),
                            latestChapter = o.optString("latestChapter").ifBlank { null },
                            updatedAt = o.optLong("updatedAt", System.currentTimeMillis())
                        )
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Entry type of mangaDetailCache: manga info and chapters together with a resolved id.
     */
    data class CachedMangaDetail(val resolvedId: String, val info: MangaInfo, val chapters: List<MangaChapter>)

    /**
     * Mapping and avatar repositories are set up first, storage is read before loadInitial so
     * screens start from disk, and then configs, the session check and notifications follow. The
     * novel source and anime mapping syncs start after delays of 100 and 800 ms.
     */
    init {
        com.ixnonex.aniverse.data.mapping.AnimeMappingRepository.init(application.applicationContext)
        com.ixnonex.aniverse.data.mapping.AniBridgeResolver.init(application.applicationContext)
        AvatarBannerRepository.init(application.applicationContext)
        
        viewModelScope.launch {
            delay(100)
            syncActiveNovelSource(application)
        }
        viewModelScope.launch {
            delay(800)
            syncAnimeMappings()
        }
        refreshStorageData()
        loadInitial()
        refreshStreamingServersAndConfigs()
        checkExistingSession()
        loadNotifications()
        
        try {
            // Scheduling failures are ignored.
            ZenkaiNotificationWorker.enqueuePeriodicWork(application.applicationContext)
        } catch (e: Exception) {
        }
        
        // Background timer loop for watch time & passive EXP epochs
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime and counts only foreground ticks. Each tick adds
            // 10 seconds to the current mode's bucket; ticks 6, 12 and so on grant passive EXP and
            // push stats, ticks 15, 30 and so on refresh notifications and presence. Example:
            // after 90 foreground seconds (9 ticks) EXP was granted once, at tick 6.
            var loopCount = 0
            while (true) {
                kotlinx.coroutines.delay(10000) // tick every 10 seconds
                if (isAppInForeground) {
                    loopCount++
                    // 1. Bump time spent and save instantly
                    val state = authState
                    val userId = if (state is AuthState.LoggedIn) state.userId else null
                    // Reread from storage each tick rather than taken from state, so records saved
                    // elsewhere are included.
                    val current = storage.getTimeSpentRecord(userId)
                    val updated = current.addElapsed(currentActivityMode, 10) // 10 seconds
                    storage.saveTimeSpentRecord(updated, userId)
                    // The profile copy below is not saved here; the totals reach disk through the
                    // time record.
                    timeSpentRecord = updated

                    // Mirror the all-time totals into the profile
                    userProfile = userProfile.copy(
                        timeSpentAnime = updated.allTime.animeSeconds,
                        timeSpentManga = updated.allTime.mangaSeconds,
                        timeSpentNovel = updated.allTime.novelSeconds,
                        timeSpentApp = updated.allTime.appSeconds,
                        timeSpentTotal = updated.allTime.totalSeconds
                    )

                    // 2. Every minute (loopCount % 6 == 0), add EXP passively according to activity mode
                    if (loopCount % 6 == 0) {
                        if (authState is AuthState.LoggedIn) {
                            // Per minute: 20 EXP watching, 15 reading manga or a novel, 4
                            // exploring; an hour of watching earns 1200 EXP.
                            val expDelta: Long
                            val reason: String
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
                        loadActiveOnlineUsers()
                    }

                    // 5. Sync to Supabase every minute (loopCount % 6 == 0)
                    if (loopCount % 6 == 0) {
                        if (authState is AuthState.LoggedIn) {
                            syncTimeSpentAndReadingToCloud()
                        }
                    }
                }
            }
        }
    }

}

/**
 * Starts nine section fetches in parallel on IO in the caller's scope, waits for all, and assigns
 * only non-empty results, so an empty fetch keeps the previous row. If trending and popular are
 * still both empty, it fills trending, popular and top rated from TMDB, again only where
 * non-empty.
 */
private suspend fun MainViewModel.loadHomeSections(scope: CoroutineScope, usedTmdbFallback: Ref.BooleanRef) {
    val trendingDeferred = scope.async(Dispatchers.IO) { loadHomeTrendingDeferred() }
    val popularDeferred = scope.async(Dispatchers.IO) { fetchPopularAnime() }
    val topRatedDeferred = scope.async(Dispatchers.IO) { loadHomeTopRatedDeferred() }
    val actionDeferred = scope.async(Dispatchers.IO) { fetchActionAnime() }
    val fantasyDeferred = scope.async(Dispatchers.IO) { fetchFantasyAnime() }
    val newReleasesDeferred = scope.async(Dispatchers.IO) { fetchNewReleases() }
    val upcomingDeferred = scope.async(Dispatchers.IO) { loadHomeUpcomingDeferred() }
    val scifiDeferred = scope.async(Dispatchers.IO) { loadHomeSciFiDeferred() }
    val romanceDeferred = scope.async(Dispatchers.IO) { loadHomeRomanceDeferred() }

    // Awaited in a fixed order; an exception from any await leaves the function before any row is
    // assigned.
    val trendingList = trendingDeferred.await()
    val popularList = popularDeferred.await()
    val topRatedList = topRatedDeferred.await()
    val actionList = actionDeferred.await()
    val fantasyList = fantasyDeferred.await()
    val newReleasesList = newReleasesDeferred.await()
    val upcomingList = upcomingDeferred.await()
    val scifiList = scifiDeferred.await()
    val romanceList = romanceDeferred.await()

    if (trendingList.isNotEmpty()) trending = trendingList
    if (popularList.isNotEmpty()) popular = popularList
    if (topRatedList.isNotEmpty()) topRated = topRatedList
    if (actionList.isNotEmpty()) actionAnime = actionList
    if (fantasyList.isNotEmpty()) fantasyAnime = fantasyList
    if (newReleasesList.isNotEmpty()) newReleases = newReleasesList
    if (upcomingList.isNotEmpty()) upcomingAnime = upcomingList
    if (scifiList.isNotEmpty()) scifiAnime = scifiList
    if (romanceList.isNotEmpty()) romanceAnime = romanceList

    // Fall back to TMDB when both trending and popular are still empty
    if (trending.isEmpty() && popular.isEmpty()) {
        // Set before the TMDB fetches; loadHome still shows the offline message if they also come
        // back empty, because it checks for empty lists first.
        usedTmdbFallback.element = true

        val tmdbTrendingDeferred = scope.async(Dispatchers.IO) { loadHomeTmdbTrendingDeferred() }
        val tmdbPopularDeferred = scope.async(Dispatchers.IO) { loadHomeTmdbPopularDeferred() }
        val tmdbTopRatedDeferred = scope.async(Dispatchers.IO) { loadHomeTmdbTopRatedDeferred() }
        val tmdbTrendingList = tmdbTrendingDeferred.await()
        val tmdbPopularList = tmdbPopularDeferred.await()
        val tmdbTopRatedList = tmdbTopRatedDeferred.await()
        if (tmdbTrendingList.isNotEmpty()) trending = tmdbTrendingList
        if (tmdbPopularList.isNotEmpty()) popular = tmdbPopularList
        if (tmdbTopRatedList.isNotEmpty()) topRated = tmdbTopRatedList
    }
}
