/*
 * Callback that asks the view model to delete the captured notification, passing only its id.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.supabase.AppNotification
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class NotificationDeleteAction(
    private val vm: MainViewModel,
    private val notif: AppNotification
) : () -> Unit {
    override fun invoke() = vm.deleteNotification(notif.id)
}
