/*
 * A function that ignores its argument and always returns null.
 */
package com.ixnonex.aniverse.ui.screens

private object AnimePickerItemKeyDefault : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
