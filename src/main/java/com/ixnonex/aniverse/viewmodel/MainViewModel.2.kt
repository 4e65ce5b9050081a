/*
 * Holds the state for one large Android view model in a single class: an AniList repository built
 * at construction, several data-layer collaborators, and dozens of Compose MutableState holders
 * grouped by area, such as authentication, community, watch rooms, manga, light novels and home
 * lists. Only repo, the three Job slots, lastExpCloudSyncMs and isInitialLoaded get values at
 * declaration. Every other property is lateinit, and reading one before it is assigned makes
 * Kotlin throw UninitializedPropertyAccessException. When a composable reads a MutableState's
 * value, a later write to it recomposes that reader. The plain var, Map and Job fields change
 * without notifying the UI.
 */
package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel
import com.ixnonex.aniverse.data.AniListRepository
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.download.DownloadManager
import com.ixnonex.aniverse.data.novel.UnifiedNovelRepository
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import kotlinx.coroutines.Job

/**
 * Extends AndroidViewModel, so the instance is scoped to its ViewModelStoreOwner and outlives
 * configuration changes such as rotation. It keeps the Application rather than an Activity
 * context, and getApplication() returns it.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built eagerly when the view model is constructed, so there is one instance per view model.
     * It is internal, so code elsewhere in the same module can call it directly.
     */
    internal val repo = AniListRepository()
    /**
     * Unlike repo, storage and supabaseRepo have no initializer, so any read before something
     * assigns them throws UninitializedPropertyAccessException.
     */
    internal lateinit var storage: StorageManager
    internal lateinit var supabaseRepo: SupabaseRepository

    // Authentication State
    private lateinit var authState: androidx.compose.runtime.MutableState<AuthUiState>
    /**
     * Two separate things apply to the nullable states here, such as authError, cloudProfile,
     * userProfile and themeSettings. The lateinit holder itself must be assigned a MutableState
     * first, and only after that may the held value be null.
     */
    private lateinit var authError: androidx.compose.runtime.MutableState<String?>
    private lateinit var authLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var cloudProfile: androidx.compose.runtime.MutableState<CloudProfile?>
    private lateinit var isUsernameSetupRequired: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var userProfile: androidx.compose.runtime.MutableState<AppUserProfile?>
    private lateinit var themeSettings: androidx.compose.runtime.MutableState<ThemeSettings?>

    private lateinit var preferredServerId: androidx.compose.runtime.MutableState<String?>
    /**
     * The four provider lists are separate MutableState holders. Writing one recomposes only the
     * composables that read that one, not readers of the other three.
     */
    private lateinit var allProviders: androidx.compose.runtime.MutableState<List<ProviderInfo>>
    private lateinit var subProviders: androidx.compose.runtime.MutableState<List<ProviderInfo>>
    private lateinit var dubProviders: androidx.compose.runtime.MutableState<List<ProviderInfo>>
    private lateinit var multiProviders: androidx.compose.runtime.MutableState<List<ProviderInfo>>

    /**
     * Holds the Job of a launched coroutine and starts as null. Calling cancel() on a stored Job
     * stops it at its next suspension point. Simply overwriting this field with a new Job does not
     * cancel the previous one.
     */
    private var browseJob: Job? = null
    private var mangaSearchJob: Job? = null
    private var novelSearchJob: Job? = null

    private lateinit var aniListAccount: androidx.compose.runtime.MutableState<AniListAccount?>
    private lateinit var malAccount: androidx.compose.runtime.MutableState<MalAccount?>
    /**
     * Non-nullable, unlike the two account states above, so once the holder is assigned its value
     * can never be null.
     */
    private lateinit var trackerSettings: androidx.compose.runtime.MutableState<TrackerSettings>
    private lateinit var isTrackerSyncing: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var trackerSyncMessage: androidx.compose.runtime.MutableState<String?>

    /**
     * A plain Long starting at 0L, not snapshot state, so assigning it triggers no recomposition.
     */
    private var lastExpCloudSyncMs: Long = 0L

    // Messaging / Community State
    private lateinit var communityMessages: androidx.compose.runtime.MutableState<List<CommunityMessage>>
    /**
     * Typed as a read-only Map keyed by String. The only way to change it is to assign a new map
     * to value, and that assignment is what notifies Compose.
     */
    private lateinit var communityProfilesMap: androidx.compose.runtime.MutableState<Map<String, CloudProfile>>
    /**
     * Each String key maps to a whole List of MessageReaction. Changing one key's list means
     * building a new map and assigning it, for the same read-only reason as the profiles map.
     */
    private lateinit var userReactionsMap: androidx.compose.runtime.MutableState<Map<String, List<MessageReaction>>>
    private lateinit var isCommunityLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var isSendingCommunityMessage: androidx.compose.runtime.MutableState<Boolean>

    // Notifications & Admin States
    private lateinit var notifications: androidx.compose.runtime.MutableState<List<AppNotification>>
    private lateinit var isNotificationsLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var adminSearchResults: androidx.compose.runtime.MutableState<List<CloudProfile>>
    private lateinit var isAdminSearching: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var isSendingAdminNotification: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var welcomeConfig: androidx.compose.runtime.MutableState<WelcomeConfig?>
    private lateinit var isUpdatingUserRoles: androidx.compose.runtime.MutableState<Boolean>

    // Social / Direct Messaging State
    private lateinit var socialUserSearchResults: androidx.compose.runtime.MutableState<List<CloudProfile>>
    private lateinit var isSocialUserSearching: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var activeOnlineUsers: androidx.compose.runtime.MutableState<List<CloudProfile>>
    private lateinit var isActiveUsersLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var recentDmPartners: androidx.compose.runtime.MutableState<List<CloudProfile>>
    private lateinit var isRecentDmsLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var directChatMessages: androidx.compose.runtime.MutableState<List<DirectMessage>>
    private lateinit var isDirectChatLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var isSendingDirectMessage: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var activeDmPartnerProfile: androidx.compose.runtime.MutableState<CloudProfile?>

    // Watch Time Rankings State
    private lateinit var watchTimeRankingTimeframe: androidx.compose.runtime.MutableState<String>
    private lateinit var watchTimeRankings: androidx.compose.runtime.MutableState<List<LeaderboardUser>>
    private lateinit var isWatchTimeRankingLoading: androidx.compose.runtime.MutableState<Boolean>

    // Watch Rooms State
    private lateinit var activeWatchRoom: androidx.compose.runtime.MutableState<WatchRoom?>
    private lateinit var activeWatchRoomsList: androidx.compose.runtime.MutableState<List<WatchRoom>>
    private lateinit var isWatchRoomLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var isCreatingWatchRoom: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var watchRoomChatMessages: androidx.compose.runtime.MutableState<List<WatchRoomChatMessage>>

    // Current Activity State
    private lateinit var myCurrentActivity: androidx.compose.runtime.MutableState<String>
    private lateinit var myCurrentActivityType: androidx.compose.runtime.MutableState<String>
    /**
     * The activity target is nullable while the two activity strings above are not, so only this
     * one can hold null.
     */
    private lateinit var myCurrentActivityTargetId: androidx.compose.runtime.MutableState<String?>

    private lateinit var _isAutoPlayNext: androidx.compose.runtime.MutableState<Boolean>

    private lateinit var _isAutoSkipIntroOutro: androidx.compose.runtime.MutableState<Boolean>

    private lateinit var _isPlayEmbed: androidx.compose.runtime.MutableState<Boolean>

    /**
     * A plain Boolean starting false and not snapshot state, so flipping it does not recompose any
     * composable that read it.
     */
    private var isInitialLoaded = false

    // Scroll states
    private lateinit var homeLazyListState: LazyListState
    private lateinit var mangaLazyListState: LazyListState
    private lateinit var novelLazyListState: LazyListState

    // Detail screen state
    private lateinit var activeDetailAnimeId: androidx.compose.runtime.MutableState<Int?>
    private lateinit var activeDetailMangaId: androidx.compose.runtime.MutableState<Int?>
    private lateinit var activeDetailNovelSlug: androidx.compose.runtime.MutableState<String?>

    // Manga state
    private lateinit var mangaHome: androidx.compose.runtime.MutableState<MangaHomeState>
    private lateinit var mangaHomeLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var mangaHomeError: androidx.compose.runtime.MutableState<String?>
    private lateinit var mangaSearchResults: androidx.compose.runtime.MutableState<List<MangaMedia>>
    private lateinit var mangaSearchLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var mangaBookmarks: androidx.compose.runtime.MutableState<List<Bookmark>>
    private lateinit var mangaHistory: androidx.compose.runtime.MutableState<List<WatchHistoryItem>>
    /**
     * Internal, and maps Int keys to Long values. Calls such as put or remove write straight into
     * the map with no snapshot tracking, so the UI is never told about them.
     */
    internal lateinit var watchtimeExpTrackerMs: MutableMap<Int, Long>

    // Light Novel state
    private lateinit var novelRepo: UnifiedNovelRepository
    private lateinit var downloadManager: DownloadManager
    /**
     * Typed with PlayerProviderKind, the same type name used elsewhere for player providers, so
     * its value is one of that type's values and cannot be null.
     */
    private lateinit var activeNovelSource: androidx.compose.runtime.MutableState<PlayerProviderKind>
    private lateinit var novelRankings: androidx.compose.runtime.MutableState<List<LightNovelMedia>>
    private lateinit var novelPopular: androidx.compose.runtime.MutableState<List<LightNovelMedia>>
    private lateinit var novelLatest: androidx.compose.runtime.MutableState<List<LightNovelMedia>>
    private lateinit var novelLightNovels: androidx.compose.runtime.MutableState<List<LightNovelMedia>>
    private lateinit var novelHomeLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var novelHomeError: androidx.compose.runtime.MutableState<String?>
    private lateinit var selectedNovelGenre: androidx.compose.runtime.MutableState<String>
    private lateinit var novelSearchResults: androidx.compose.runtime.MutableState<List<LightNovelMedia>>
    private lateinit var novelSearchLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var selectedNovel: androidx.compose.runtime.MutableState<LightNovelMedia?>
    private lateinit var novelDetailLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var novelDetailError: androidx.compose.runtime.MutableState<String?>
    private lateinit var novelChapters: androidx.compose.runtime.MutableState<List<LightNovelChapter>>
    /**
     * Page and max page are two independent Int holders. Nothing in this class keeps the page
     * value at or below the max page value.
     */
    private lateinit var novelChaptersPage: androidx.compose.runtime.MutableState<Int>
    private lateinit var novelChaptersMaxPage: androidx.compose.runtime.MutableState<Int>
    private lateinit var novelChaptersLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var activeChapterContent: androidx.compose.runtime.MutableState<LightNovelChapterContent?>
    private lateinit var chapterContentLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var chapterContentError: androidx.compose.runtime.MutableState<String?>
    private lateinit var novelReaderSettings: androidx.compose.runtime.MutableState<NovelReaderSettings>
    private lateinit var novelBookmarks: androidx.compose.runtime.MutableState<List<NovelBookmark>>
    /**
     * novelHistory and novelHistoryList share the type List<NovelHistoryItem> but are distinct
     * holders, so writing one leaves the other unchanged.
     */
    private lateinit var novelHistory: androidx.compose.runtime.MutableState<List<NovelHistoryItem>>
    private lateinit var novelHistoryList: androidx.compose.runtime.MutableState<List<NovelHistoryItem>>

    // Home list states
    private lateinit var trending: androidx.compose.runtime.MutableState<List<MediaItem>>
    private lateinit var popular: androidx.compose.runtime.MutableState<List<MediaItem>>
    private lateinit var topRated: androidx.compose.runtime.MutableState<List<MediaItem>>
    private lateinit var actionAnime: androidx.compose.runtime.MutableState<List<MediaItem>>
    private lateinit var fantasyAnime: androidx.compose.runtime.MutableState<List<MediaItem>>
    private lateinit var newReleases: androidx.compose.runtime.MutableState<List<MediaItem>>
    private lateinit var upcomingAnime: androidx.compose.runtime.MutableState<List<MediaItem>>
    private lateinit var scifiAnime: androidx.compose.runtime.MutableState<List<MediaItem>>
    private lateinit var romanceAnime: androidx.compose.runtime.MutableState<List<MediaItem>>
    private lateinit var homeLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var homeError: androidx.compose.runtime.MutableState<String?>

    private lateinit var browse: androidx.compose.runtime.MutableState<List<MediaItem>>

    /**
     * browsePage is an Int holder with no bounds set here, so any Int, including zero or negative
     * values, can be stored.
     */
    private lateinit var browsePage: androidx.compose.runtime.MutableState<Int>
    private lateinit var browseLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var browseError: androidx.compose.runtime.MutableState<String?>

    private lateinit var homeExplore: androidx.compose.runtime.MutableState<List<MediaItem>>
    private lateinit var homeExplorePage: androidx.compose.runtime.MutableState<Int>
    private lateinit var homeExploreLoading: androidx.compose.runtime.MutableState<Boolean>
    /**
     * A Boolean state separate from homeExplorePage, so the page number and whether more pages
     * exist are tracked independently.
     */
    private lateinit var homeExploreHasMore: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var airing: androidx.compose.runtime.MutableState<List<AiringSchedule>>
    private lateinit var airingLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var airingError: androidx.compose.runtime.MutableState<String?>

    // Detail-specific state
    private lateinit var selected: androidx.compose.runtime.MutableState<MediaDetail?>
    private lateinit var detailLoading: androidx.compose.runtime.MutableState<Boolean>
    private lateinit var detailError: androidx.compose.runtime.MutableState<String?>
    private lateinit var watchlist: androidx.compose.runtime.MutableState<List<MediaItem>>
    private lateinit var history: androidx.compose.runtime.MutableState<List<WatchHistoryItem>>
    private lateinit var tmdbArtworks: androidx.compose.runtime.MutableState<TmdbArtworkResult?>

    /**
     * Plain MutableMap caches keyed by String, not snapshot state. Adding or replacing an entry
     * does not recompose composables that read from them.
     */
    private lateinit var mangaDetailCache: MutableMap<String, CachedMangaDetail>
    private lateinit var novelDetailCache: MutableMap<String, CachedNovelDetail>

    private lateinit var timeSpentRecord: androidx.compose.runtime.MutableState<Int>
    private lateinit var currentActivityMode: androidx.compose.runtime.MutableState<String>
    /**
     * A Boolean MutableState, so a composable that reads it recomposes whenever it is written.
     */
    private lateinit var isAppInForeground: androidx.compose.runtime.MutableState<Boolean>
}
