/*
 * Maps an index to the key that the wrapped function yields for the relation at that position.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.MediaRelation

internal data class RelationKeyLambda(
    private val key: (MediaRelation) -> Any?,
    private val items: List<MediaRelation>
): (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
