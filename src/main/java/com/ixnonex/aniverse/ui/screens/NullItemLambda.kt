/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.ixnonex.aniverse.ui.screens

private object NullItemLambda : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
