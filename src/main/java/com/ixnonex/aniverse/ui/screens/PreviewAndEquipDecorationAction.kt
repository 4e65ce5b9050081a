/*
 * Shows a decoration in the preview and equips it through the view model, with the decoration type
 * choosing which preview state and which view model call are used.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.decorations.DecorationItem
import com.ixnonex.aniverse.data.decorations.DecorationType
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class PreviewAndEquipDecorationAction(
    private val item: DecorationItem,
    private val vm: MainViewModel,
    private val previewOverlayIdState: MutableState<String?>,
    private val previewTextEffectIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Only avatar overlays and text effects are handled, and other types do nothing. For each
        // handled type, the preview state is set before the view model is asked to equip the same
        // id.
        when (item.type) {
            DecorationType.AVATAR_OVERLAY -> {
                setPreviewOverlayId(previewOverlayIdState, item.id)
                vm.equipAvatarDecoration(item.id)
            }
            DecorationType.TEXT_EFFECT -> {
                setPreviewTextEffectId(previewTextEffectIdState, item.id)
                vm.equipTextEffect(item.id)
            }
            else -> Unit
        }
    }
}
