/*
 * A function that ignores its argument and always returns null.
 */
package com.ixnonex.aniverse.ui.screens

object WatchlistNoKey : (Any?) -> Nothing? { override fun invoke(anime: Any?) = null }
