package com.ixnonex.aniverse

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal suspend fun openAnimeDetail(id: Int, vm: MainViewModel, navStack: MutableState<List<String>>) {
    // Ids of zero or below skip loading, but detail entries are still stripped.
    if (id > 0) vm.openAnimeDetail(id)
    // Strip any existing detail entries, falling back to home if nothing remains
    val clean = navStack.value.filter { !it.startsWith("detail:") }
    navStack.value = clean.ifEmpty { listOf("home") }
}
