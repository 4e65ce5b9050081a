package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.CloudProfile
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application,
    private val supabaseRepo: SupabaseRepository
) : AndroidViewModel(application) {

    fun searchSocialUsers(query: String) {
        val q = query.trim()
        // A blank or whitespace-only query clears the results without a network call.
        if (q.isBlank()) {
            socialUserSearchResults = emptyList()
            socialUserSearching = false
            return
        }
        viewModelScope.launch {
            socialUserSearching = true
            try {
                socialUserSearchResults = supabaseRepo.searchUsers(q)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                socialUserSearching = false
            }
        }
    }

    fun loadActiveOnlineUsers() {
        viewModelScope.launch {
            activeUsersLoading = true
            try {
                activeOnlineUsers = supabaseRepo.fetchActiveUsers(50)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                activeUsersLoading = false
            }
        }
    }

    fun selectWatchTimeRankingTimeframe(timeframe: String) {
        // Stored first so later refreshes that use the default argument fetch this timeframe.
        watchTimeRankingTimeframe = timeframe
        loadWatchTimeRankings(timeframe)
    }

    fun loadWatchTimeRankings(timeframe: String = watchTimeRankingTimeframe) {
        viewModelScope.launch {
            watchTimeRankingLoading = true
            try {
                // Push local watch-time records to the cloud before fetching the rankings
                if (authState is AuthState.LoggedIn) {
                    syncTimeSpentAndReadingToCloud()
                }
                // A failing sync throws into the same catch, so the fetch is skipped and the
                // previous rankings stay on screen.
                watchTimeRankings = supabaseRepo.fetchWatchTimeRankings(timeframe, 100)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                watchTimeRankingLoading = false
            }
        }
    }

    fun loadRecentDmPartners() {
        val currentUserId = when (val state = authState) {
            is AuthState.LoggedIn -> state.userId ?: return
            else -> return
        }
        viewModelScope.launch {
            recentDmsLoading = true
            try {
                recentDmPartners = supabaseRepo.fetchRecentDmPartners(currentUserId)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                recentDmsLoading = false
            }
        }
    }

    fun openDirectChat(partner: CloudProfile) {
        // The partner is set even when the message load returns early for a logged-out user.
        activeDmPartnerProfile = partner
        loadDirectChatMessages(partner.id)
    }

    fun loadDirectChatMessages(partnerUserId: String) {
        val authUserId = when (val state = authState) {
            is AuthState.LoggedIn -> state.userId ?: return
            else -> return
        }
        // The channel id is derived from both user ids before launching. Nothing loads when logged
        // out or when the user id is null.
        val dmChannel = supabaseRepo.getDmChannelId(authUserId, partnerUserId)
        viewModelScope.launch {
            directChatLoading = true
            try {
                directChatMessages = supabaseRepo.loadDirectMessages(dmChannel)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                directChatLoading = false
            }
        }
    }
}
