/*
 * Renders one avatar cell of a lazy grid. It looks up the item at the given index and marks the
 * cell as current when its URL equals the profile's avatar URL, and as previewing when it equals
 * the shared preview state. Both callbacks write the item's URL into that shared state, so every
 * cell's previewing flag follows the last tap; applying also asks the view model to update the
 * avatar with a localized success message.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixnonex.aniverse.R
import com.ixnonex.aniverse.data.AvatarItem
import com.ixnonex.aniverse.data.UserProfile
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class AvatarGridItemContent(
    private val items: List<AvatarItem>,
    private val userProfile: UserProfile,
    private val previewAvatarUrlState: MutableState<String>,
    private val viewModel: MainViewModel,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val isCurrentAvatar = userProfile.avatarUrl == item.url
        val isPreviewAvatar = previewAvatarUrlState.value == item.url
        // Keyed on the state and item so a reused cell never keeps a lambda bound to its previous
        // item; the trailing Unit gives the lambda a Unit result for the card's callback.
        val previewAction = remember(previewAvatarUrlState, item) {
            {
                previewAvatarUrlState.value = item.url
                Unit
            }
        }
        val applyAction = remember(previewAvatarUrlState, item, viewModel, context) {
            {
                previewAvatarUrlState.value = item.url
                viewModel.requestUpdateAvatarUrl(item.url, context.getString(R.string.decoration_apply_success))
                Unit
            }
        }
        AvatarGridCard(
            item = item,
            isCurrent = isCurrentAvatar,
            isPreviewing = isPreviewAvatar,
            onPreview = previewAction,
            onApply = applyAction,
        )
    }
}
