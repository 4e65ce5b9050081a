/*
 * Default key function that ignores its argument and always returns null.
 */
package com.ixnonex.aniverse.ui.screens

private object NovelContinueReadingRowDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p0: Any?): Nothing? {
        return null
    }
}
