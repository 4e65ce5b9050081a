/*
 * Builds a fixed test notification addressed to the current user and passes it straight to
 * ZenkaiNotificationHelper for display on this device, with no server round trip.
 */
package com.ixnonex.aniverse.viewmodel

import android.content.Context
import com.ixnonex.aniverse.data.supabase.AppNotification
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.notifications.ZenkaiNotificationHelper

internal suspend fun MainViewModel.showTestPushNotification(context: Context) {
    // The millisecond timestamp gives each tap its own id, so repeated tests do not share one.
    val uniqueId = "test_" + System.currentTimeMillis()
    // Uses the signed-in user's id, and otherwise falls back to the id of the locally held
    // profile.
    val targetUserId = (authState as? AuthState.LoggedIn)?.userId ?: userProfile.id
    
    // This URI points at a drawable bundled in the app package, and the same URI is reused as the
    // sender avatar.
    val imageUrl = "android.resource://" + context.packageName + "/drawable/welcome_nano_banana"
    
    val testNotif = AppNotification(
        id = uniqueId,
        userId = targetUserId,
        title = "Nano Banana 🍌",
        senderAvatar = "android.resource://" + context.packageName + "/drawable/welcome_nano_banana",
        message = "Push notifications and redirect links are working properly in foreground and background.",
        type = "system",
        imageUrl = imageUrl,
        actionUrl = "zenkai://community",
        actionLabel = "Open Community"
    )
    
    ZenkaiNotificationHelper.showNotification(context, testNotif)
}
