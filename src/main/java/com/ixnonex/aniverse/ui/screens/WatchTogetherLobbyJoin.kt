/*
 * Click action that makes the view model join the captured room, passing only its id.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.supabase.WatchTogetherRoom
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class WatchTogetherLobbyJoin(private val vm: MainViewModel, private val room: WatchTogetherRoom) :
    Function0<Unit> {
    override fun invoke() = vm.joinWatchTogetherRoom(room.id)
}
