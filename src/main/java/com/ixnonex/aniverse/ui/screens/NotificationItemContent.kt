/*
 * Renders one notification row of a lazy list: it finds the notification by index, builds its four
 * action handlers under remember, and hands them with the notification to NotificationCard.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixnonex.aniverse.data.supabase.AppNotification
import com.ixnonex.aniverse.viewmodel.MainViewModel

class NotificationItemContent(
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
        // The index must lie within items, otherwise List.get throws IndexOutOfBoundsException.
        val notif = items[index]

        // Открытие деталей уведомления
        val onShowDetails = remember(notif, vm) {
            NotificationOpenAction(notif, vm, selectedNotificationForDetails)
        }

        // Отметка о прочтении
        val onMarkRead = remember(vm, notif) {
            NotificationClaimAction(vm, notif)
        }

        // Удаление уведомления
        val onDelete = remember(vm, notif) {
            NotificationDeleteAction(vm, notif)
        }

        // Открытие ссылок
        val openUrlAction = remember(context, onNavigate, onNavigateToCommunity, onNavigateToDirectChat, vm, notif) {
            NotificationUrlHandler(context, onNavigate, onNavigateToCommunity, onNavigateToDirectChat, vm, notif)
        }

        // The handlers are passed by position, so their order must match the parameter order of
        // NotificationCard.
        NotificationCard(
            notif,
            onShowDetails,
            onMarkRead,
            onDelete,
            openUrlAction
        )
    }
}
