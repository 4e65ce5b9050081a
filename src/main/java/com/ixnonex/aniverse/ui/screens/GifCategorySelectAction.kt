/*
 * A no-argument callback that sets the shared selected-category state to its stored category each
 * time it is invoked.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState

internal class GifCategorySelectAction(
    private val cat: String,
    private val selectedCategory: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = cat
    }
}
