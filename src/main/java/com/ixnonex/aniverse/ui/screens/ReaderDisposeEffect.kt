/*
 * When the effect is disposed, switches the view model back to exploring mode, clears the current
 * activity, then syncs time spent and reading to the cloud.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.ixnonex.aniverse.data.CurrentActivityMode
import com.ixnonex.aniverse.viewmodel.MainViewModel

class ReaderDisposeEffect(private val vm: MainViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.setActivityMode(CurrentActivityMode.EXPLORING_APP)
        vm.updateCurrentActivity(null, null, null)
        vm.syncTimeSpentAndReadingToCloud()
    }
}
