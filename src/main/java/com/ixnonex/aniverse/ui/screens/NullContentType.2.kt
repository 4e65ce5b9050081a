/*
 * Function object that ignores its input and returns null for every argument.
 */
package com.ixnonex.aniverse.ui.screens

object NullContentType : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
