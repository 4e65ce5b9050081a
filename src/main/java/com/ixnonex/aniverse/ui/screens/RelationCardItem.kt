/*
 * Draws one media relation as a relation card 134 dp wide, and clicking it passes that relation
 * and the vm to OpenRelationListAction.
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

internal class RelationCardItem(
    private val items: List<MediaRelation>,
    private val vm: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val relation = items[index]
        // The click action is remembered with relation and vm as keys, so a recomposition with the
        // same pair reuses the same action object.
        OttRelationCard(
            relation = relation,
            modifier = Modifier.width(134.dp),
            onClick = remember(relation, vm) { OpenRelationListAction(relation, vm) },
        )
    }
}
