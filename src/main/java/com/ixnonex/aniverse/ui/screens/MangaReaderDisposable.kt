/*
 * Cleans up when the manga reader leaves composition. It saves progress, switches the mode back to
 * exploring, clears the current activity, and then syncs time and reading to the cloud.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.ixnonex.aniverse.data.CurrentActivityMode
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class MangaReaderDisposable(
    private val saveCurrentProgress: () -> Unit,
    private val vm: MainViewModel
) : DisposableEffectResult {
    override fun dispose() {
        saveCurrentProgress()
        vm.setActivityMode(CurrentActivityMode.EXPLORING_APP)
        vm.updateCurrentActivity(null, null, null)
        vm.syncTimeSpentAndReadingToCloud()
    }
}
