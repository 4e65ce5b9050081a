/*
 * Callback that sends the captured relation to the view model's manga or anime detail opener,
 * based on its type.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.MediaRelation
import com.ixnonex.aniverse.viewmodel.MainViewModel

// Open relation action
internal class OpenRelationAction(
    private val rel: MediaRelation,
    private val vm: MainViewModel
) : () -> Unit {
    override fun invoke() {
        // The type check ignores case, and manga ids are passed as strings.
        if (rel.type.equals("MANGA", ignoreCase = true)) vm.openMangaDetail(rel.id.toString())
        else vm.openAnimeDetail(rel.id)
    }
}
