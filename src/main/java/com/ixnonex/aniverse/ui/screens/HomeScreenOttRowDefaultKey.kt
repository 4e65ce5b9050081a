/*
 * A key function that ignores its argument and always returns null.
 */
package com.ixnonex.aniverse.ui.screens

private object HomeScreenOttRowDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
