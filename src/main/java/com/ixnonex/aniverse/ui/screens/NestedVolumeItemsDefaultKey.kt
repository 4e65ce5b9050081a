/*
 * Key function that returns null for every item, whatever it is.
 */
package com.ixnonex.aniverse.ui.screens

object NestedVolumeItemsDefaultKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
