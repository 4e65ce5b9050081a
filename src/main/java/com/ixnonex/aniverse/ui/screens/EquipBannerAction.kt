/*
 * Equipping a banner sets the local preview to its url, saves that url as the cloud profile banner
 * through the view model, then shows a short confirmation toast.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.BannerItem
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class EquipBannerAction(
    private val item: BannerItem,
    private val vm: MainViewModel,
    private val context: Context,
    private val previewBannerUrlState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setPreviewBannerUrl(previewBannerUrlState, item.url)
        vm.updateCloudProfile(bannerUrl = item.url)
        Toast.makeText(context, "Banner equipped to profile!", Toast.LENGTH_SHORT).show()
    }
}
