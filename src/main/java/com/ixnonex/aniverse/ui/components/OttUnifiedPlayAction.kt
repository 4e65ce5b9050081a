/*
 * Click callback that resumes a unified history entry by checking its kind and calling exactly one
 * of three callbacks.
 */
package com.ixnonex.aniverse.ui.components

internal class OttUnifiedPlayAction(
    private val entry: UnifiedHistoryEntry,
    private val onPlayAnime: (animeId: Int, episodeNumber: Int) -> Unit,
    private val onReadManga: (mangaId: String, chapterId: String) -> Unit,
    private val onReadNovel: (slug: String, chapterSlug: String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Anime resumes at its last episode, manga at its stored chapter id and novel at its last
        // chapter slug.
        when (entry) {
            is UnifiedHistoryEntry.Anime -> onPlayAnime(entry.data.animeId, entry.data.lastEpisode)
            is UnifiedHistoryEntry.Manga -> onReadManga(entry.data.mangaId, entry.data.chapterId)
            is UnifiedHistoryEntry.Novel -> onReadNovel(entry.data.slug, entry.data.lastChapterSlug)
        }
    }
}
