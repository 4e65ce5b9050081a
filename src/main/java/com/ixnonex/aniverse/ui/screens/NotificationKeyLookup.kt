/*
 * Turns a per-notification key function into an index lookup; the key is computed from
 * items[index].
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.supabase.AppNotification

class NotificationKeyLookup(
    private val key: (AppNotification) -> Any?,
    private val items: List<AppNotification>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
