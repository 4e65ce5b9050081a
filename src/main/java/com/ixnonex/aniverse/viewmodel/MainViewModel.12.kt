package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.novel.NovelFireRepository
import com.ixnonex.aniverse.data.novel.NovelSource
import com.ixnonex.aniverse.data.novel.UnifiedNovelRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class MainViewModel(application: Application) : AndroidViewModel(application) {

    // ── Novel ─────────────────────────────────────────────────────────────────
    val novelRepo = UnifiedNovelRepository(application, NovelFireRepository(application))

    private var novelSearchJob: Job? = null

    /**
     * Change the genre filter and reload popular novel list.
     * Special handling for "All" and "Light Novel" genres.
     * 
     * @param genre The genre to filter by, or "All" for all novels
     */
    fun filterNovelsByGenre(genre: String) {
        selectedNovelGenre = genre
        viewModelScope.launch {
            novelHomeLoading = true
            novelHomeError = null
            try {
                val novels = when {
                    // "All" must match exactly, unlike the case-insensitive light novel check
                    // below.
                    genre == "All" -> {
                        // Show all popular novels
                        novelRepo.getPopular(1)
                    }
                    genre.equals("Light Novel", ignoreCase = true) || genre.equals("Light Novels", ignoreCase = true) -> {
                        // Show light novels specifically
                        novelRepo.getLightNovels(1)
                    }
                    else -> {
                        // Filter by genre using search
                        if (activeNovelSource == NovelSource.NOVEL_FIRE) {
                             // Use the NovelFire genre listing
                             novelRepo.novelFire.getByGenre(genre, 1)
                        } else {
                            // We search by genre keyword for other sources
                            novelRepo.search(genre, 1)
                        }
                    }
                }
                novelPopular = novels
            } catch (e: Exception) {
                novelHomeError = e.message ?: "Failed to filter novels"
            } finally {
                novelHomeLoading = false
            }
        }
    }

    /**
     * Debounced novel search. Cancels previous search request if new query is typed.
     * @param query The search text from user
     */
    fun searchNovels(query: String) {
        // Cancel first, even for a blank query, so a pending earlier search cannot overwrite the
        // cleared results.
        novelSearchJob?.cancel()
        if (query.isBlank()) {
            novelSearchResults = emptyList()
            novelSearchLoading = false
            return
        }
        novelSearchJob = viewModelScope.launch {
            // A newer keystroke cancels this job during the delay, so only a query left unchanged
            // for 350 ms reaches the repository.
            delay(350) // Wait 350ms after user stops typing
            novelSearchLoading = true
            try {
                val results = novelRepo.search(query, 1)
                novelSearchResults = results
            } catch (e: Exception) {
                // Any failure shows as an empty result list with no error message.
                novelSearchResults = emptyList()
            } finally {
                novelSearchLoading = false
            }
        }
    }

    /**
     * Load novel detail with instant cache display + background fresh fetch.
     * Shows cached data immediately, then fetches and updates in background.
     * @param slug The novel slug/ID to load
     */
    fun loadNovelDetail(slug: String) {
        viewModelScope.launch {
            // Check if we have cached data for this novel
            val cached = novelDetailCache[slug]
            // On a cache hit the fetch below still runs and replaces these values.
            if (cached != null) {
                // Show cached data immediately (no loading state)
                selectedNovel = cached.detail
                novelChapters = cached.chapters
                novelChaptersMaxPage = cached.maxPage
                novelDetailLoading = false
                novelDetailError = null
            } else {
                // No cache: show loading state and clear old data
                novelDetailLoading = true
                novelDetailError = null
                selectedNovel = null
                novelChapters = emptyList()
                // The page resets only when there is no cache; a cache hit keeps the current page
                // value.
                novelChaptersPage = 1
            }
            
            try {
                // Fetch fresh data (runs in background if cache was shown)
                supervisorScope {
                    fetchNovelDetail(slug)
                }
            } catch (e: Exception) {
                // Only show error if we don't have cached data to fall back on
                if (selectedNovel == null) {
                    novelDetailError = e.message ?: "Failed to load novel details"
                }
            } finally {
                novelDetailLoading = false
            }
        }
    }

}
