/*
 * Turns a lazy list index into a key by applying the key function to that item.
 */
package com.ixnonex.aniverse.ui.screens

private class ProfileListKey<T : Any, K>(
    private val key: (T) -> K,
    private val items: List<T>,
) : (Int) -> K {
    override fun invoke(index: Int): K = key(items[index])
}
