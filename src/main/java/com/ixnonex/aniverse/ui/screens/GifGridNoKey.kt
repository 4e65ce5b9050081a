/*
 * A key function that ignores its item and always returns null.
 */
package com.ixnonex.aniverse.ui.screens

private object GifGridNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
