/*
 * Same per-row rendering as NotificationItemContent, but the detail, read and delete handlers come
 * from the NotificationList action types, and only the URL handler type is shared.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixnonex.aniverse.data.supabase.AppNotification
import com.ixnonex.aniverse.viewmodel.MainViewModel

class NotificationItemContentAlt(
    private val items: List<AppNotification>,
    private val vm: MainViewModel,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val onNavigateToCommunity: (String) -> Unit,
    private val onNavigateToDirectChat: (String) -> Unit,
    private val selectedNotificationForDetails: MutableState<AppNotification?>
) {
    @Composable
    operator fun invoke(
        it: LazyItemScope,
        index: Int
    ) {
        // An out-of-range index throws IndexOutOfBoundsException from List.get.
        val notif = items[index]
        // Rebuilt only when notif or vm changes by equals; selectedNotificationForDetails is
        // captured when the handler is built.
        val onShowDetails = remember(notif, vm) { NotificationListOpenAction(notif, vm, selectedNotificationForDetails) }
        val onMarkRead = remember(vm, notif) { NotificationListClaimAction(vm, notif) }
        val onDelete = remember(vm, notif) { NotificationListDeleteAction(vm, notif) }
        // Any change in context, the navigation lambdas, vm or notif yields a new handler
        // instance.
        val openUrlAction = remember(context, onNavigate, onNavigateToCommunity, onNavigateToDirectChat, vm, notif) {
            NotificationUrlHandler(context, onNavigate, onNavigateToCommunity, onNavigateToDirectChat, vm, notif)
        }

        NotificationCard(
            notif,
            onShowDetails,
            onMarkRead,
            onDelete,
            openUrlAction
        )
    }
}
