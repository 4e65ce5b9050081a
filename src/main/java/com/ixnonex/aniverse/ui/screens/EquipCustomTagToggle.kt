/*
 * Click handler that unequips when the captured flag says the tag is equipped, or else equips the
 * tag's title, then closes the sheet.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState

import com.ixnonex.aniverse.data.RankTag
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class EquipCustomTagToggle(
    private val isEquipped: Boolean,
    private val vm: MainViewModel,
    private val tag: RankTag,
    private val showNinjaTagsSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // isEquipped is fixed when the handler is built, not read at click time.
        if (isEquipped) vm.equipCustomTag(null) else vm.equipCustomTag(tag.title)
        showNinjaTagsSheet.value = false
    }
}
