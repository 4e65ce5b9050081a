/*
 * Key function that returns null for every item, so items get no key.
 */
package com.ixnonex.aniverse.ui.screens

private object AdminNotificationItemsNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
