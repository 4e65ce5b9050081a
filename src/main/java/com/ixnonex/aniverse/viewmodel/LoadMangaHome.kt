package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.manga.MangaRepository

internal class LoadMangaHome(
    private val forceRefresh: Boolean,
    private val viewModel: MainViewModel
) {
    suspend operator fun invoke() {
        // Skips the fetch when either list already has items, so only forceRefresh reloads a
        // non-empty feed.
        if (!forceRefresh && (viewModel.mangaHome.trending.isNotEmpty() || viewModel.mangaHome.latest.isNotEmpty())) return
        
        viewModel.mangaHomeLoading = true
        viewModel.mangaHomeError = null
        try {
            val feed = MangaRepository.getHome()
            viewModel.mangaHome = feed
            // A feed with both lists empty is stored but still reported as an error.
            if (feed.trending.isEmpty() && feed.latest.isEmpty()) {
                viewModel.mangaHomeError = "Unable to reach manga servers. Please try again."
            }
        } catch (e: Exception) {
            viewModel.mangaHomeError = e.message ?: "Failed to load manga feed"
        } finally {
            // Runs on success and failure alike, so the spinner is always cleared.
            viewModel.mangaHomeLoading = false
        }
    }
}
