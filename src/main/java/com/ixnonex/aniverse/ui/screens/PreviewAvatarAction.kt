/*
 * Only sets the local avatar preview to the item url. Unlike the equip action, it saves nothing to
 * the profile.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.AvatarItem

internal class PreviewAvatarAction(
    private val item: AvatarItem,
    private val previewAvatarUrlState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setPreviewAvatarUrl(previewAvatarUrlState, item.url)
    }
}
