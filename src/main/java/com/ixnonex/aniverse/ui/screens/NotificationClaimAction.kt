/*
 * Callback that, when invoked, claims the captured notification's reward through the view model,
 * passing the whole notification object.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.supabase.AppNotification
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class NotificationClaimAction(
    private val vm: MainViewModel,
    private val notif: AppNotification
) : () -> Unit {
    override fun invoke() = vm.claimNotificationReward(notif)
}
