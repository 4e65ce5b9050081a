/*
 * Index-to-key function that returns null for every index.
 */
package com.ixnonex.aniverse.ui.screens

private object NullItemKey : (Int) -> Any? {
    override fun invoke(it: Int): Any? = null
}
