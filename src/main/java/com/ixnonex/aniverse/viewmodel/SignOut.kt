/*
 * Signs the user out: it may first sync reading and time data to the cloud, then ends the remote
 * session and resets auth, profile and time-tracking state to logged-out defaults.
 */
package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.UserProfile
import com.ixnonex.aniverse.data.supabase.AuthState

internal suspend fun signOut(currentUid: String?, model: MainViewModel) {
    if (!currentUid.isNullOrBlank()) {
        // A failed cloud sync is ignored, so sign-out still goes ahead.
        try { model.syncTimeSpentAndReadingToCloud() } catch (_: Exception) {}
    }
    model.supabaseRepo.signOut()
    model.authState = AuthState.LoggedOut
    model.cloudProfile = null
    model.authError = null
    model.isUsernameSetupRequired = false
    model.userProfile = UserProfile()
    model.storage.saveUserProfile(model.userProfile)
    model.timeSpentRecord = model.storage.getTimeSpentRecord(null)
    model.watchtimeExpTrackerMs.clear()
}
