/*
 * A key function that returns null for every item, whatever the item is.
 */
package com.ixnonex.aniverse.ui.screens

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
