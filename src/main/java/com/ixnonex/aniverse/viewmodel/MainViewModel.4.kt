package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.Provider
import com.ixnonex.aniverse.data.config.DynamicConfigManager
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import com.ixnonex.aniverse.data.tracker.AniListAccount
import com.ixnonex.aniverse.data.tracker.MalAccount
import com.ixnonex.aniverse.data.tracker.TrackerSettings
import com.ixnonex.aniverse.ui.theme.ThemeSettings
import kotlinx.coroutines.launch

/**
 * Screen state for the app. Each value sits in a Compose MutableState behind a property with a
 * private setter, so composables that read it recompose on change but only this class can write
 * it.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val supabaseRepo = SupabaseRepository()

    private var authStateDelegate = mutableStateOf<AuthState?>(null)
    var authState by authStateDelegate
        private set

    private var authErrorDelegate = mutableStateOf<String?>(null)
    var authError by authErrorDelegate
        private set

    private var authLoadingDelegate = mutableStateOf(false)
    var authLoading by authLoadingDelegate
        private set

    private var cloudProfileDelegate = mutableStateOf<com.ixnonex.aniverse.data.supabase.CloudProfile?>(null)
    var cloudProfile by cloudProfileDelegate
        private set

    private var isUsernameSetupRequiredDelegate = mutableStateOf(false)
    var isUsernameSetupRequired by isUsernameSetupRequiredDelegate
        private set

    private var userProfileDelegate = mutableStateOf<com.ixnonex.aniverse.data.UserProfile>(com.ixnonex.aniverse.data.UserProfile(id = "", likesList = "", listsList = ""))
    var userProfile by userProfileDelegate
        private set

    private var themeSettingsDelegate = mutableStateOf<ThemeSettings?>(ThemeSettings())
    var themeSettings by themeSettingsDelegate
        private set

    private var preferredServerIdDelegate = mutableStateOf<String?>("HD-2")
    var preferredServerId by preferredServerIdDelegate
        private set

    /**
     * Provider lists are read from DynamicConfigManager once, when the view model is built. They
     * change only when refreshStreamingServersAndConfigs succeeds.
     */
    private var allProvidersDelegate = mutableStateOf<List<Provider>?>(DynamicConfigManager.getCurrentProviders())
    var allProviders by allProvidersDelegate
        private set

    private var subProvidersDelegate = mutableStateOf<List<Provider>?>(DynamicConfigManager.getCurrentSubProviders())
    var subProviders by subProvidersDelegate
        private set

    private var dubProvidersDelegate = mutableStateOf<List<Provider>?>(DynamicConfigManager.getCurrentDubProviders())
    var dubProviders by dubProvidersDelegate
        private set

    private var multiProvidersDelegate = mutableStateOf<List<Provider>?>(DynamicConfigManager.getCurrentMultiProviders())
    var multiProviders by multiProvidersDelegate
        private set

    /**
     * Fetches servers and worker configs on viewModelScope, in order, and the work is cancelled
     * when the view model is cleared. Each fetch has its own try, so a failed server fetch still
     * lets the worker configs load.
     */
    fun refreshStreamingServersAndConfigs() {
        viewModelScope.launch {
            try {
                val list = supabaseRepo.fetchStreamingServers()
                // An empty result leaves the current providers in place, so an empty fetch never
                // clears the lists the UI is showing.
                if (list.isNotEmpty()) {
                    com.ixnonex.aniverse.data.config.DynamicConfigManager.updateProviders(list)
                    // These reads must follow updateProviders. The Compose state only copies what
                    // the manager holds, and reading earlier would publish the old lists.
                    allProviders = com.ixnonex.aniverse.data.config.DynamicConfigManager.getCurrentProviders()
                    subProviders = com.ixnonex.aniverse.data.config.DynamicConfigManager.getCurrentSubProviders()
                    dubProviders = com.ixnonex.aniverse.data.config.DynamicConfigManager.getCurrentDubProviders()
                    multiProviders = com.ixnonex.aniverse.data.config.DynamicConfigManager.getCurrentMultiProviders()
                }
            } catch (e: Exception) {
                // A failure is only logged. Every provider list keeps its previous value and
                // nothing tells the UI about it.
                e.printStackTrace()
            }
            try {
                val configsMap = supabaseRepo.fetchWorkerConfigs()
                // As with servers, an empty map keeps the worker configs already loaded.
                if (configsMap.isNotEmpty()) {
                    com.ixnonex.aniverse.data.config.DynamicConfigManager.updateWorkerConfigs(configsMap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private var aniListAccountDelegate = mutableStateOf<AniListAccount?>(null)
    var aniListAccount by aniListAccountDelegate
        private set

    private var malAccountDelegate = mutableStateOf<MalAccount?>(null)
    var malAccount by malAccountDelegate
        private set

    private var trackerSettingsDelegate = mutableStateOf<TrackerSettings?>(null)
    var trackerSettings by trackerSettingsDelegate
        private set

    private var isTrackerSyncingDelegate = mutableStateOf(false)
    var isTrackerSyncing by isTrackerSyncingDelegate
        private set

    private var trackerSyncMessageDelegate = mutableStateOf<String?>(null)
    var trackerSyncMessage by trackerSyncMessageDelegate
        private set

    private var communityMessagesDelegate = mutableStateOf<List<com.ixnonex.aniverse.data.supabase.CommunityMessage>?>(null)
    var communityMessages by communityMessagesDelegate
        private set

    private var communityProfilesMapDelegate = mutableStateOf<Map<String, com.ixnonex.aniverse.data.supabase.CloudProfile>?>(null)
    var communityProfilesMap by communityProfilesMapDelegate
        private set

    private var userReactionsMapDelegate = mutableStateOf<Map<String, Set<String>>?>(null)
    var userReactionsMap by userReactionsMapDelegate
        private set

    private var isCommunityLoadingDelegate = mutableStateOf(false)
    var isCommunityLoading by isCommunityLoadingDelegate
        private set

    private var isSendingCommunityMessageDelegate = mutableStateOf(false)
    var isSendingCommunityMessage by isSendingCommunityMessageDelegate
        private set

    private var notificationsDelegate = mutableStateOf<List<com.ixnonex.aniverse.data.supabase.AppNotification>>(emptyList())
    var notifications by notificationsDelegate
        private set

    private var isNotificationsLoadingDelegate = mutableStateOf(false)
    var isNotificationsLoading by isNotificationsLoadingDelegate
        private set

    private var adminSearchResultsDelegate = mutableStateOf<List<com.ixnonex.aniverse.data.supabase.AdminUserSearchResult>?>(null)
    var adminSearchResults by adminSearchResultsDelegate
        private set

    private var isAdminSearchingDelegate = mutableStateOf(false)
    var isAdminSearching by isAdminSearchingDelegate
        private set

    private var isSendingAdminNotificationDelegate = mutableStateOf(false)
    var isSendingAdminNotification by isSendingAdminNotificationDelegate
        private set

    private var welcomeConfigDelegate = mutableStateOf(com.ixnonex.aniverse.data.WelcomeNotificationConfig())
    /**
     * Unlike the other state here, this property has a public setter, so callers outside this
     * class can replace the config directly.
     */
    var welcomeConfig: com.ixnonex.aniverse.data.WelcomeNotificationConfig
        get() = welcomeConfigDelegate.value
        set(value) { welcomeConfigDelegate.value = value }

    private var isUpdatingUserRolesDelegate = mutableStateOf(false)
    var isUpdatingUserRoles by isUpdatingUserRolesDelegate
        private set

    private var socialUserSearchResultsDelegate = mutableStateOf<List<com.ixnonex.aniverse.data.supabase.CloudProfile>?>(null)
    var socialUserSearchResults by socialUserSearchResultsDelegate
        private set

    private var isSocialUserSearchingDelegate = mutableStateOf(false)
    var isSocialUserSearching by isSocialUserSearchingDelegate
        private set

    private var activeOnlineUsersDelegate = mutableStateOf<List<com.ixnonex.aniverse.data.supabase.CloudProfile>?>(null)
    var activeOnlineUsers by activeOnlineUsersDelegate
        private set

    private var isActiveUsersLoadingDelegate = mutableStateOf(false)
    var isActiveUsersLoading by isActiveUsersLoadingDelegate
        private set

    private var recentDmPartnersDelegate = mutableStateOf<List<com.ixnonex.aniverse.data.supabase.CloudProfile>?>(null)
    var recentDmPartners by recentDmPartnersDelegate
        private set

    private var isRecentDmsLoadingDelegate = mutableStateOf(false)
    var isRecentDmsLoading by isRecentDmsLoadingDelegate
        private set

    private var directChatMessagesDelegate = mutableStateOf<List<com.ixnonex.aniverse.data.supabase.CommunityMessage>?>(null)
    var directChatMessages by directChatMessagesDelegate
        private set

    private var isDirectChatLoadingDelegate = mutableStateOf(false)
    var isDirectChatLoading by isDirectChatLoadingDelegate
        private set

    private var isSendingDirectMessageDelegate = mutableStateOf(false)
    var isSendingDirectMessage by isSendingDirectMessageDelegate
        private set

    private var activeDmPartnerProfileDelegate = mutableStateOf<com.ixnonex.aniverse.data.supabase.CloudProfile?>(null)
    var activeDmPartnerProfile by activeDmPartnerProfileDelegate
        private set

    private var watchTimeRankingTimeframeDelegate = mutableStateOf<String?>("allTime")
    var watchTimeRankingTimeframe by watchTimeRankingTimeframeDelegate
        private set

    private var watchTimeRankingsDelegate = mutableStateOf<List<com.ixnonex.aniverse.data.supabase.CloudProfile>?>(null)
    var watchTimeRankings by watchTimeRankingsDelegate
        private set

    private var isWatchTimeRankingLoadingDelegate = mutableStateOf(false)
    var isWatchTimeRankingLoading by isWatchTimeRankingLoadingDelegate
        private set

    private var activeWatchRoomDelegate = mutableStateOf<com.ixnonex.aniverse.data.supabase.WatchTogetherRoom?>(null)
    var activeWatchRoom by activeWatchRoomDelegate
        private set

    private var activeWatchRoomsListDelegate = mutableStateOf<List<com.ixnonex.aniverse.data.supabase.WatchTogetherRoom>?>(null)
    var activeWatchRoomsList by activeWatchRoomsListDelegate
        private set

    private var isWatchRoomLoadingDelegate = mutableStateOf(false)
    var isWatchRoomLoading by isWatchRoomLoadingDelegate
        private set

    private var isCreatingWatchRoomDelegate = mutableStateOf(false)
    var isCreatingWatchRoom by isCreatingWatchRoomDelegate
        private set

    private var watchRoomChatMessagesDelegate = mutableStateOf<List<com.ixnonex.aniverse.data.supabase.CommunityMessage>?>(null)
    var watchRoomChatMessages by watchRoomChatMessagesDelegate
        private set

    private var myCurrentActivityDelegate = mutableStateOf<String?>(null)
    var myCurrentActivity by myCurrentActivityDelegate
        private set

    private var myCurrentActivityTypeDelegate = mutableStateOf<String?>(null)
    var myCurrentActivityType by myCurrentActivityTypeDelegate
        private set

    private var myCurrentActivityTargetIdDelegate = mutableStateOf<String?>(null)
    var myCurrentActivityTargetId by myCurrentActivityTargetIdDelegate
        private set

    // Unread notifications addressed to the current user or broadcast to everyone (no or blank user id).
    val unreadNotificationsCount: Int
        get() {
            // When the user is not LoggedIn, the locally held profile id is matched instead. This
            // is recomputed on every read and reads two Compose states, so a reader recomposes
            // when the auth state, the profile or the notifications change.
            val currentUserId = (authState as? AuthState.LoggedIn)?.userId ?: userProfile.id
            return notifications.count { 
                !it.isRead && (it.userId == null || it.userId.isBlank() || it.userId == currentUserId) 
            }
        }

}
