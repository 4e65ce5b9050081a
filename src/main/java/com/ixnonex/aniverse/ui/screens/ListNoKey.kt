/*
 * Key function returning null for any input item.
 */
package com.ixnonex.aniverse.ui.screens

private object ListNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
