/*
 * Opens a notification: marks it read through the view model only while it is unread, then stores
 * it in the shared state that selects which details show.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.supabase.AppNotification
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class NotificationListOpenAction(
    private val notif: AppNotification,
    private val vm: MainViewModel,
    private val selectedNotificationForDetails: MutableState<AppNotification?>
) : () -> Unit {
    override fun invoke() {
        if (!notif.isRead) vm.markNotificationAsRead(notif.id)
        selectedNotificationForDetails.value = notif
    }
}
