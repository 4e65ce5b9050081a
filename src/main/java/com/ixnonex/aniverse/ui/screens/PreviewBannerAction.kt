/*
 * Only sets the local banner preview to the item url. Unlike the equip action, it saves nothing to
 * the profile.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.BannerItem

internal class PreviewBannerAction(
    private val item: BannerItem,
    private val previewBannerUrlState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setPreviewBannerUrl(previewBannerUrlState, item.url)
    }
}
