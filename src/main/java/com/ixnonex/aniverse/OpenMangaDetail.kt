/*
 * Loads the manga for a non-blank id, then removes every manga_detail: route from the nav stack,
 * leaving manga if none remain.
 */
package com.ixnonex.aniverse

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal suspend fun openMangaDetail(mId: String, vm: MainViewModel, navStack: MutableState<List<String>>) {
    if (mId.isNotBlank()) vm.openMangaDetail(mId)
    val clean = navStack.value.filter { !it.startsWith("manga_detail:") }
    navStack.value = clean.ifEmpty { listOf("manga") }
}
