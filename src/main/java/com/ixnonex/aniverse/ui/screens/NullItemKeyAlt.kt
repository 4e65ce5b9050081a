/*
 * Same as NullItemKey: every notification maps to null.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.supabase.AppNotification

object NullItemKeyAlt : Function1<AppNotification, Any?> {
    override fun invoke(it: AppNotification): Any? = null
}
