/*
 * Renders the relation at a given list index as a card of fixed width, with a click handler built
 * from that relation and the view model; an index outside items throws.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixnonex.aniverse.data.MediaRelation
import com.ixnonex.aniverse.ui.components.OttRelationCard
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal data class RelationItemContent(
    private val items: List<MediaRelation>,
    private val vm: MainViewModel
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val relation = items[i]
        // The click handler is remembered per relation and vm, so recomposition reuses it unless
        // one of them changes.
        OttRelationCard(
            relation = relation,
            modifier = Modifier.width(134.dp),
            onClick = remember(relation, vm) { OpenRelationAction(relation, vm) },
        )
    }
}
