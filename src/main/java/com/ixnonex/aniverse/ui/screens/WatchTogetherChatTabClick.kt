package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.viewmodel.MainViewModel

/** Click handler of a quick chat chip: sends the chip's text to the room chat. */
internal class WatchTogetherChatTabClick(private val vm: MainViewModel, private val tabName: String) : () -> Unit {
    override fun invoke() = vm.sendWatchRoomChatMessage(tabName)
}
