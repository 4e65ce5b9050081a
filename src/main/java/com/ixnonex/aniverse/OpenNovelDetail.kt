/*
 * Loads the novel for a non-blank slug, then removes every novel_detail: route from the nav stack,
 * leaving novel if none remain.
 */
package com.ixnonex.aniverse

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal suspend fun openNovelDetail(nSlug: String, vm: MainViewModel, navStack: MutableState<List<String>>) {
    if (nSlug.isNotBlank()) vm.openNovelDetail(nSlug)
    val clean = navStack.value.filter { !it.startsWith("novel_detail:") }
    navStack.value = clean.ifEmpty { listOf("novel") }
}
