package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.discord.DiscordAccount
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val storage = StorageManager(application)
    val supabaseRepo = SupabaseRepository(storage)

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
                    userProfile = userProfile.copy(userId = userId, email = email, username = name)
                    storage.saveUserProfile(userProfile)
                    
                    if (displayName.isNotBlank()) {
                        supabaseRepo.updateProfile(userId, displayName, null, null, null, null, null, null)
                    }
                    
                    loadCloudProfile(userId)
                    usernameSetupRequired = userProfile.username.isBlank()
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
            authLoading = false
        }
    }

    // Handle a successful Google sign-in
    fun handleGoogleSignInSuccess(userId: String, email: String, displayName: String, photoUrl: String, idToken: String?) {
        authLoading = true
        authError = null
        
        viewModelScope.launch {
            try {
                // Sign in with the Google ID token when one was returned
                if (idToken != null) {
                    supabaseRepo.signInWithGoogleIdToken(idToken)
                }
                
                userProfile = userProfile.copy(userId = userId, email = email, avatarUrl = photoUrl)
                if (userProfile.username.isBlank()) {
                    userProfile = userProfile.copy(username = displayName)
                }
                storage.saveUserProfile(userProfile)
                
                if (supabaseRepo.isBoundToDiscord(email)) {
                    // Switch to a Discord session for accounts bound to Discord
                    val discordState = AuthState.DiscordLoggedIn(
                        discordId = userProfile.discordUsername,
                        username = userProfile.username,
                        email = email,
                        avatar = photoUrl
                    )
                    supabaseRepo.authState = discordState
                    authState = discordState
                } else {
                    loadCloudProfile(userId)
                    authState = AuthState.LoggedIn(userId, email)
                    usernameSetupRequired = true
                    
                    syncFromCloud(userId)
                    syncToCloud(userId)
                    loadNotifications()
                }
            } catch (e: Exception) {
                val msg = e.message ?: ""
                // Supabase error handling if Google provider is disabled
                if (msg.contains("provider is not enabled", ignoreCase = true) || 
                    msg.contains("validation_failed", ignoreCase = true)) {
                    authError = "Google Provider is not enabled in Supabase dashboard yet. Please use Email Login or enable Google in Supabase Auth Providers."
                    authState = AuthState.Error(authError!!)
                } else {
                    authError = if (msg.isBlank()) "Google sign in failed" else msg
                    authState = AuthState.Error(authError!!)
                }
            } finally {
                authLoading = false
            }
        }
    }

    // Handle a Google sign-in error
    fun handleGoogleSignInError(error: String) {
        authLoading = false
        authError = error
        authState = AuthState.Error(error)
    }

    // Handle Discord login
    fun handleDiscordSignIn(account: DiscordAccount) {
        authLoading = true
        authError = null
        
        viewModelScope.launch {
            try {
                val discordId = account.id
                val username = account.username
                val email = account.email.ifBlank { "$discordId@discord.com" }
                val avatarUrl = account.getAvatarUrl()
                
                val state = AuthState.DiscordLoggedIn(
                    discordId = discordId,
                    username = username,
                    email = email,
                    avatar = avatarUrl
                )
                
                supabaseRepo.loginDiscord(discordId, username, email, avatarUrl)
                authState = state
                userProfile = userProfile.copy(
                    discordLinked = true,
                    discordId = discordId,
                    discordUsername = username,
                    discordAccessToken = account.accessToken
                )
                storage.saveUserProfile(userProfile)
                
                supabaseRepo.syncUserProfile(userProfile)
                
                syncFromCloud(userProfile.userId)
                syncToCloud(userProfile.userId)
                
                loadNotifications()
            } catch (e: Exception) {
                authError = e.message ?: "Discord login failed"
                authState = AuthState.Error(authError!!)
            }
            authLoading = false
        }
    }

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
                    usernameSetupRequired = userProfile.username.isBlank()
                    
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
        val userId = (authState as? AuthState.LoggedIn)?.userId
        viewModelScope.launch {
            supabaseRepo.signOut()
            authState = AuthState.LoggedOut
            if (userId != null) {
                syncToCloud(userId)
            }
            userProfile = storage.loadUserProfile()
        }
    }

}
