/*
 * Ignores the given relation and returns null for every input.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.MediaRelation

internal data object RelationDefaultKey: (MediaRelation) -> Unit? {
    override fun invoke(p1: MediaRelation): Unit? {
        return null
    }
}
