/*
 * Key lambda for lazy lists: passes each index and its category string to key.
 */
package com.ixnonex.aniverse.ui.screens

internal class AvatarCategoryKeyAlt(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
