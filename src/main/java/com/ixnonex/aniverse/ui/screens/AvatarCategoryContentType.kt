/*
 * Content-type lambda for avatar category lists: it checks the index against items, then returns
 * null.
 */
package com.ixnonex.aniverse.ui.screens

internal class AvatarCategoryContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
