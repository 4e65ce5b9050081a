/*
 * Reads the stored novel source id, maps it to a NovelSource and applies it to the view model and
 * repository.
 */
package com.ixnonex.aniverse.viewmodel

import android.app.Application
import com.ixnonex.aniverse.data.novel.NovelSource
import com.ixnonex.aniverse.util.UserPreferences
import kotlinx.coroutines.flow.first

internal suspend fun MainViewModel.syncActiveNovelSource(application: Application) {
    try {
        val src = NovelSource.fromId(UserPreferences.getActiveNovelSource(application.applicationContext).first())
        // The repository is updated only when the stored source differs from the current one; any
        // Exception is swallowed.
        if (activeNovelSource != src) {
            activeNovelSource = src
            novelRepo.setSource(src)
        }
    } catch (_: Exception) {}
}
