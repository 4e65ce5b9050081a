/*
 * Click handler that asks the view model to remove a watch history entry, identified by its anime
 * id alone.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.WatchHistoryItem
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class WatchHistoryRemoveAction(
    private val vm: MainViewModel,
    private val item: WatchHistoryItem
) : () -> Unit {
    override fun invoke() {
        vm.removeHistory(item.animeId)
    }
}
