/*
 * Adapts a per-notification content-type function into an index lookup over items; out-of-range
 * indexes throw.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.supabase.AppNotification

class NotificationContentTypeLookup(
    private val contentType: (AppNotification) -> Any?,
    private val items: List<AppNotification>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
