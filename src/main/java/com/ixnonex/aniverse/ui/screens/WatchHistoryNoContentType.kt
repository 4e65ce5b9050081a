/*
 * Content-type function that returns null for any item it receives.
 */
package com.ixnonex.aniverse.ui.screens

internal object WatchHistoryNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
