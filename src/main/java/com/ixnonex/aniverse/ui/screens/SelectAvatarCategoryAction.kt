/*
 * When invoked, passes this category to setSelectedAvatarCategory to update the selected avatar
 * category state.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectAvatarCategoryAction(
    private val category: String,
    private val selectedAvatarCategoryState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setSelectedAvatarCategory(selectedAvatarCategoryState, category)
    }
}
