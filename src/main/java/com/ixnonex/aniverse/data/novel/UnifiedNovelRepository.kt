/*
 * Presents several novel sources behind one repository interface and routes each call to the
 * source that is currently active. Listing and search calls go straight to that source. Detail,
 * chapter-list and chapter-content lookups try the active source first, then the other sources in
 * map order, until one returns a result. The active source lives in a state flow, so setSource
 * changes routing for the next call and is visible to observers of activeSource.
 */
package com.ixnonex.aniverse.data.novel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UnifiedNovelRepository(
    val novelFull: NovelFullRepository = NovelFullRepository(),
    val novelFire: NovelFireRepository = NovelFireRepository(),
    val webNovel: WebNovelRepository = WebNovelRepository(),
) : INovelSourceRepository {

    override val source: NovelSource get() = _activeSource.value

    private val _activeSource = MutableStateFlow(NovelSource.NOVEL_FULL)
    val activeSource: StateFlow<NovelSource> = _activeSource.asStateFlow()

    fun setSource(newSource: NovelSource) { _activeSource.value = newSource }

    /**
     * The insertion order of this map sets the fallback order: NOVEL_FULL, then NOVEL_FIRE, then
     * WEB_NOVEL, with the active source skipped.
     */
    private val repositories: Map<NovelSource, INovelSourceRepository> = mapOf(
        NovelSource.NOVEL_FULL to novelFull,
        NovelSource.NOVEL_FIRE  to novelFire,
        NovelSource.WEB_NOVEL   to webNovel,
    )

    /**
     * Falls back to novelFull for any source that has no entry in the map.
     */
    private fun currentRepo(): INovelSourceRepository =
        repositories[_activeSource.value] ?: novelFull

    /**
     * These calls have no cross-source fallback, so errors from the active source reach the
     * caller.
     */
    override suspend fun getHome(page: Int) = currentRepo().getHome(page)

    override suspend fun getRankings(page: Int) = currentRepo().getRankings(page)
    override suspend fun getPopular(page: Int) = currentRepo().getPopular(page)
    override suspend fun getLatest(page: Int) = currentRepo().getLatest(page)
    override suspend fun getLightNovels(page: Int) = currentRepo().getLightNovels(page)
    override suspend fun search(query: String, page: Int) = currentRepo().search(query, page)

    override suspend fun getDetail(slug: String): NovelDetail? {
        try {
            currentRepo().getDetail(slug)?.let { return it }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {}
        // Fall back to the other sources when the active one has nothing
        for ((src, repo) in repositories) {
            if (src == _activeSource.value) continue
            try {
                repo.getDetail(slug)?.let { return it }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {}
        }
        return null
    }

    override suspend fun getChapters(slug: String, page: Int): Pair<List<NovelChapter>, Int> {
        try {
            val (chapters, pages) = currentRepo().getChapters(slug, page)
            // An empty list counts as a miss. With NOVEL_FIRE active and no chapters there,
            // NOVEL_FULL and then WEB_NOVEL are asked for the same slug and page.
            if (chapters.isNotEmpty()) return chapters to pages
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {}
        // Fall back to the other sources when the active one has no chapters
        for ((src, repo) in repositories) {
            if (src == _activeSource.value) continue
            try {
                val (chapters, pages) = repo.getChapters(slug, page)
                if (chapters.isNotEmpty()) return chapters to pages
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {}
        }
        // When every source misses, the caller gets an empty list with a page count of 1.
        return emptyList<NovelChapter>() to 1
    }

    override suspend fun getChapterContent(novelSlug: String, chapterSlug: String): NovelChapterContent? {
        try {
            currentRepo().getChapterContent(novelSlug, chapterSlug)?.let { return it }
        } catch (_: Exception) {}
        // Fall back to the other sources when the active one has no content
        for ((src, repo) in repositories) {
            if (src == _activeSource.value) continue
            try {
                repo.getChapterContent(novelSlug, chapterSlug)?.let { return it }
            } catch (_: Exception) {}
        }
        return null
    }

    /**
     * Reaches one source directly, whichever source is active.
     */
    fun getRepoForSource(src: NovelSource): INovelSourceRepository =
        repositories[src] ?: novelFull
}
