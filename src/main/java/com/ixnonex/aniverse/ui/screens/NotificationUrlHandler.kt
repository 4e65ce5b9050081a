package com.ixnonex.aniverse.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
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
) : (String) -> Unit {
    /**
     * Hands a tapped link to handleNotificationUrl, with a callback that claims this
     * notification's reward whenever that handler calls it. Every call builds a fresh claim
     * action for this notif and passes the three navigation callbacks through unchanged.
     */
    override fun invoke(url: String) {
        handleNotificationUrl(
            context,
            url,
            onNavigate,
            onNavigateToCommunity,
            onNavigateToDirectChat,
            NotificationListUrlClaimAction(vm, notif)
        )
    }
}

/**
 * Follows a notification's action link: zenkai:// and aniverse:// links go to a reward claim, the
 * community, a direct chat or an app route (as the app's deep links map them); web links open in
 * the browser.
 */
internal fun handleNotificationUrl(
    context: Context,
    url: String,
    onNavigate: (String) -> Unit,
    onNavigateToCommunity: (String) -> Unit,
    onNavigateToDirectChat: (String) -> Unit,
    onClaim: () -> Unit
) {
    val uri = Uri.parse(url.trim())
    when (uri.scheme?.lowercase()) {
        "zenkai", "aniverse" -> {
            val value = uri.pathSegments.firstOrNull().orEmpty()
            when (val host = uri.host) {
                "rewards", "reward" -> onClaim()
                "community" -> onNavigateToCommunity(value)
                "direct_chat", "dm" -> if (value.isNotBlank()) onNavigateToDirectChat(value)
                "anime" -> if (value.toIntOrNull() != null) onNavigate("detail:$value")
                "manga" -> if (value.isNotBlank()) onNavigate("manga_detail:$value")
                "novel" -> if (value.isNotBlank()) onNavigate("novel_detail:$value")
                null -> Unit
                else -> onNavigate(host)
            }
        }
        "http", "https" -> try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
