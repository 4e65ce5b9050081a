/*
 * Renders one room of the lobby's lazy list as a WatchPartyCard, passing it a join action bound to
 * that room; the index must lie within items.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixnonex.aniverse.data.supabase.WatchTogetherRoom
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class WatchTogetherLobbyItem(
    private val items: List<WatchTogetherRoom>,
    private val vm: MainViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        index: Int
    ) {
        val room = items[index]
        WatchPartyCard(
            room,
            remember(vm, room) { WatchTogetherLobbyJoin(vm, room) }
        )
    }
}
