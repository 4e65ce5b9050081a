package com.ixnonex.aniverse.ui.screens

import android.content.Context
import com.ixnonex.aniverse.data.supabase.AppNotification
import com.ixnonex.aniverse.viewmodel.MainViewModel

// Открытие ссылок
internal class NotificationUrlHandler(
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val onNavigateToCommunity: (String) -> Unit,
    private val onNavigateToDirectChat: (String) -> Unit,
    private val vm: MainViewModel,
    private val notif: AppNotification
) : Function1<String, Unit> {
    /**
     * Every call builds a fresh OpenNotificationAction for this notif and passes the three
     * navigation callbacks through unchanged.
     */
    override fun invoke(url: String) {
        handleNotificationUrl(
            context,
            url,
            onNavigate,
            onNavigateToCommunity,
            onNavigateToDirectChat,
            OpenNotificationAction(vm, notif)
        )
    }
}
