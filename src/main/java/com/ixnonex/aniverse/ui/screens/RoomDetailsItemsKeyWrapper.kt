/*
 * Turns a list index into key(items[index]), so keys follow the items themselves.
 */
package com.ixnonex.aniverse.ui.screens

internal class RoomDetailsItemsKeyWrapper(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
