/*
 * A shared function that ignores its item and always returns null.
 */
package com.ixnonex.aniverse.ui.screens

object ChannelListNullLambda : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Nothing? = null
}
