/*
 * Builds one decoration catalog card for a lazy list row. It checks the user profile to see
 * whether the item is equipped, and two shared preview holders to see whether it is being tried
 * on. Each card gets three action objects that share the item and the preview holders, and the
 * equip and unequip actions also share the view model.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.UserProfile
import com.ixnonex.aniverse.data.decorations.DecorationItem
import com.ixnonex.aniverse.data.decorations.DecorationType
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class DecorationItemContent(
    private val items: List<DecorationItem>,
    private val userProfile: UserProfile,
    private val previewOverlayId: MutableState<String?>,
    private val previewTextEffectId: MutableState<String?>,
    private val vm: MainViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Only avatar overlays and text effects can match a profile field, and any other type
        // counts as not equipped.
        val isEquipped = when (item.type) {
            DecorationType.AVATAR_OVERLAY -> userProfile.avatarDecorationId == item.id
            DecorationType.TEXT_EFFECT -> userProfile.textEffectId == item.id
            else -> false
        }
        // Mirrors the equipped check, but compares against the per-type preview state instead of
        // the saved profile.
        val isPreviewing = when (item.type) {
            DecorationType.AVATAR_OVERLAY -> previewOverlayId.value == item.id
            DecorationType.TEXT_EFFECT -> previewTextEffectId.value == item.id
            else -> false
        }
        // A display name that is empty or only whitespace falls back to a fixed name.
        val username = userProfile.displayName.ifBlank { "Otaku" }
        DecorationCatalogCard(
            item = item,
            username = username,
            isEquipped = isEquipped,
            isPreviewing = isPreviewing,
            onTryOn = PreviewDecorationAction(item, previewOverlayId, previewTextEffectId),
            onEquip = PreviewAndEquipDecorationAction(item, vm, previewOverlayId, previewTextEffectId),
            onUnequip = UnequipDecorationAction(item, vm, previewOverlayId, previewTextEffectId)
        )
    }
}
