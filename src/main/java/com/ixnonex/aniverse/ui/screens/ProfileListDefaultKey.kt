/*
 * Key function that returns null for any item, so no explicit key is given.
 */
package com.ixnonex.aniverse.ui.screens

private class ProfileListDefaultKey<T : Any> : (T) -> Any? {
    override fun invoke(item: T): Any? = null
}
