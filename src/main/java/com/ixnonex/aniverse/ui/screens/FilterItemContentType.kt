/*
 * Gives the content type for a filter label at a list index.
 */
package com.ixnonex.aniverse.ui.screens

class FilterItemContentType(
    private val contentType: (item: String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
