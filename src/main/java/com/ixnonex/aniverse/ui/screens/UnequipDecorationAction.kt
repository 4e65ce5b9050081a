/*
 * Unequips a decoration by clearing the matching preview state to null and then equipping null
 * through the view model, with the item's type choosing the slot.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.decorations.DecorationItem
import com.ixnonex.aniverse.data.decorations.DecorationType
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class UnequipDecorationAction(
    private val item: DecorationItem,
    private val vm: MainViewModel,
    private val previewOverlayIdState: MutableState<String?>,
    private val previewTextEffectIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The item's id is never read here. Only its type decides which slot is cleared, and any
        // other type changes nothing.
        when (item.type) {
            DecorationType.AVATAR_OVERLAY -> {
                setPreviewOverlayId(previewOverlayIdState, null)
                vm.equipAvatarDecoration(null)
            }
            DecorationType.TEXT_EFFECT -> {
                setPreviewTextEffectId(previewTextEffectIdState, null)
                vm.equipTextEffect(null)
            }
            else -> Unit
        }
    }
}
