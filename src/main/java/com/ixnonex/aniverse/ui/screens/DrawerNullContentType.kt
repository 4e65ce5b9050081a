/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.ixnonex.aniverse.ui.screens

object DrawerNullContentType : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
