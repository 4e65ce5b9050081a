/*
 * Click handler that equips the given tag's title through the view model, then hides the tags
 * sheet.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState

import com.ixnonex.aniverse.data.RankTag
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class EquipCustomTag(
    private val vm: MainViewModel,
    private val tag: RankTag,
    private val showNinjaTagsSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vm.equipCustomTag(tag.title)
        // Writing false to the shared state hides the sheet on the next recomposition.
        showNinjaTagsSheet.value = false
    }
}
