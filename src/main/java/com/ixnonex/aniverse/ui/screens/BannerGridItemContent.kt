/*
 * Renders one banner cell of a lazy grid, deciding from URL equality whether the item is the
 * profile's current banner or the one held in the shared, nullable preview state. Previewing only
 * stores the item's URL there. Applying stores it too and then runs an EquipBannerAction built
 * from the item, view model, context and that same state.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixnonex.aniverse.data.BannerItem
import com.ixnonex.aniverse.data.UserProfile
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class BannerGridItemContent(
    private val items: List<BannerItem>,
    private val userProfile: UserProfile,
    private val previewBannerUrlState: MutableState<String?>,
    private val viewModel: MainViewModel,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val isCurrentBanner = userProfile.bannerUrl == item.url
        val isPreviewBanner = previewBannerUrlState.value == item.url
        val previewAction = remember(previewBannerUrlState, item) {
            {
                previewBannerUrlState.value = item.url
                Unit
            }
        }
        val applyAction = remember(previewBannerUrlState, item, viewModel, context) {
            {
                // The preview URL is written before the equip action runs, and the action is
                // handed the same state object, so anything it writes there comes last.
                previewBannerUrlState.value = item.url
                EquipBannerAction(item, viewModel, context, previewBannerUrlState)()
                Unit
            }
        }
        BannerGridCard(
            item = item,
            isCurrent = isCurrentBanner,
            isPreviewing = isPreviewBanner,
            onPreview = previewAction,
            onApply = applyAction,
        )
    }
}
