/*
 * Renders the downloaded novel at a list index as a card whose read callback already carries that
 * novel's slug.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixnonex.aniverse.data.download.DownloadedNovel
import com.ixnonex.aniverse.ui.components.DownloadedNovelCard
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class DownloadsScreenNovelItemContent(
    private val items: List<DownloadedNovel>,
    private val vm: MainViewModel,
    private val onReadNovelChapter: (String, String) -> Unit,
) {

    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val novel = items[index]
        // Remembered per callback and novel, so recompositions reuse the lambda; novelSlug "n1"
        // with chapter "c2" calls onReadNovelChapter("n1", "c2").
        DownloadedNovelCard(
            novel,
            vm,
            remember(onReadNovelChapter, novel) {
                { chSlug: String -> onReadNovelChapter(novel.novelSlug, chSlug) }
            },
        )
    }
}
