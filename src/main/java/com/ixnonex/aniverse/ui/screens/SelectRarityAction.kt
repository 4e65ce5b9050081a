/*
 * When invoked, passes this rarity to setSelectedRarity for the selected rarity state. A null
 * rarity is passed through as well.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.decorations.DecorationRarity

internal class SelectRarityAction(
    private val rarity: DecorationRarity?,
    private val selectedRarityState: MutableState<DecorationRarity?>
) : () -> Unit {
    override fun invoke() {
        setSelectedRarity(selectedRarityState, rarity)
    }
}
