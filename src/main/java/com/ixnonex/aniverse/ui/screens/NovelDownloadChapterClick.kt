/*
 * Click handler for one novel chapter's download button. It passes the novel slug, the novel's
 * title and cover, and the chapter's slug and title to the view model.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.novel.NovelChapter
import com.ixnonex.aniverse.data.novel.NovelDetail
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class NovelDownloadChapterClick(
        private val isDownloaded: Boolean,
        private val vm: MainViewModel,
        private val novelSlug: String,
        private val novel: NovelDetail,
        private val ch: NovelChapter,
) : Function0<Unit> {
    override fun invoke() {
        // When the chapter was already downloaded at construction, a click makes no call.
        if (!isDownloaded)
                vm.downloadNovelChapter(
                        novelSlug,
                        novel.title,
                        novel.cover,
                        ch.slug,
                        ch.title,
                )
    }
}
