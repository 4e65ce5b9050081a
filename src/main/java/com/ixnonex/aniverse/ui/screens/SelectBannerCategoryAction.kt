/*
 * When invoked, passes this category to setSelectedBannerCategory to update the selected banner
 * category state.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectBannerCategoryAction(
    private val category: String,
    private val selectedBannerCategoryState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setSelectedBannerCategory(selectedBannerCategoryState, category)
    }
}
