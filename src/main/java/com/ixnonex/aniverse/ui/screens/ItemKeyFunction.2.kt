/*
 * Turns a per-item key lambda into a lookup by index over a fixed item list.
 */
package com.ixnonex.aniverse.ui.screens

private class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
