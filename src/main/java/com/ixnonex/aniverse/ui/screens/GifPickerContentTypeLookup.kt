/*
 * Index-based content type lookup: reads items[index] and applies the content type function.
 */
package com.ixnonex.aniverse.ui.screens

private class GifPickerContentTypeLookup(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
