/*
 * Key function that ignores its argument and always returns null.
 */
package com.ixnonex.aniverse.ui.screens

object NovelSearchHeaderNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
