package com.ixnonex.aniverse.ui.screens

import android.content.Context
import com.ixnonex.aniverse.data.supabase.AppNotification
import com.ixnonex.aniverse.viewmodel.MainViewModel

private class NotificationUrlHandler(
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val onNavigateToCommunity: (String) -> Unit,
    private val onNavigateToDirectChat: (String) -> Unit,
    private val vm: MainViewModel,
    private val notif: AppNotification
) : (String) -> Unit {
    /**
     * Hands a tapped link to handleNotificationUrl, with a callback that claims this
     * notification's reward whenever that handler calls it.
     */
    override fun invoke(url: String) {
        handleNotificationUrl(
            context,
            url,
            onNavigate,
            onNavigateToCommunity,
            onNavigateToDirectChat,
            { vm.claimNotificationReward(notif) }
        )
    }
}
