package com.ixnonex.aniverse.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class LoadNovelDetail(
    private val viewModel: MainViewModel,
    private val slug: String
) {
    suspend operator fun CoroutineScope.invoke() {
        // Fetch detail and chapters concurrently
        val detailDeferred   = async { viewModel.novelRepo.getDetail(slug) }
        val chaptersDeferred = async { viewModel.novelRepo.getChapters(slug, 1) }
        // Both requests are already running; awaiting detail first does not delay the chapter
        // fetch.
        val d = detailDeferred.await()
        val (chapters, maxPage) = chaptersDeferred.await()
        viewModel.selectedNovel         = d
        viewModel.novelChapters         = chapters
        viewModel.novelChaptersMaxPage  = maxPage
        // Cache the loaded detail by slug
        if (d != null) viewModel.novelDetailCache[slug] = MainViewModel.CachedNovelDetail(d, chapters, maxPage)
    }
}
