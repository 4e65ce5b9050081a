/*
 * Equipping an avatar sets the local preview to its url, saves that url as the cloud profile
 * avatar through the view model, then shows a short confirmation toast.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.AvatarItem
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class EquipAvatarAction(
    private val item: AvatarItem,
    private val vm: MainViewModel,
    private val context: Context,
    private val previewAvatarUrlState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setPreviewAvatarUrl(previewAvatarUrlState, item.url)
        vm.updateCloudProfile(avatarUrl = item.url)
        Toast.makeText(context, "Avatar equipped to profile!", Toast.LENGTH_SHORT).show()
    }
}
