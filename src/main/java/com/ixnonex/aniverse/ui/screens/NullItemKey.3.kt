/*
 * Item function that ignores its argument and always returns null.
 */
package com.ixnonex.aniverse.ui.screens

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
