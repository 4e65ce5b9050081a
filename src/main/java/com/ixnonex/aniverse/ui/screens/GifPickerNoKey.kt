/*
 * Returns null for any item, so it gives no key.
 */
package com.ixnonex.aniverse.ui.screens

private object GifPickerNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
