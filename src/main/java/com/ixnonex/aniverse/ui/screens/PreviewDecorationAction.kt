/*
 * Sets either the overlay preview or the text effect preview to the item id, chosen by decoration
 * type, without calling the view model.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.decorations.DecorationItem
import com.ixnonex.aniverse.data.decorations.DecorationType

internal class PreviewDecorationAction(
    private val item: DecorationItem,
    private val previewOverlayIdState: MutableState<String?>,
    private val previewTextEffectIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Any other decoration type leaves both preview states unchanged.
        when (item.type) {
            DecorationType.AVATAR_OVERLAY -> setPreviewOverlayId(previewOverlayIdState, item.id)
            DecorationType.TEXT_EFFECT -> setPreviewTextEffectId(previewTextEffectIdState, item.id)
            else -> Unit
        }
    }
}
