/*
 * Turns a per-relation content-type function into an index-based one by looking up items at that
 * position.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.MediaRelation

internal data class AltRelationContentTypeLambda(
    private val contentType: (MediaRelation) -> Any?,
    private val items: List<MediaRelation>
): (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
