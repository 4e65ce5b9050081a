/*
 * Click handler that passes its captured NovelSource unchanged to onSourceSelect when invoked.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.novel.NovelSource

internal class NovelSourceSelectClick(
    private val onSourceSelect: (NovelSource) -> kotlin.Unit,
    private val src: NovelSource,
) : () -> kotlin.Unit {
    override fun invoke(): kotlin.Unit = onSourceSelect(src)
}
