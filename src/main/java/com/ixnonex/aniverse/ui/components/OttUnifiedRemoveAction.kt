/*
 * Remove callback for a unified history entry that checks the entry's kind and forwards its
 * identifier to the matching callback.
 */
package com.ixnonex.aniverse.ui.components

internal class OttUnifiedRemoveAction(
    private val entry: UnifiedHistoryEntry,
    private val onRemoveAnime: (animeId: Int) -> Unit,
    private val onRemoveManga: (mangaId: String) -> Unit,
    private val onRemoveNovel: (slug: String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Anime entries are removed by numeric animeId, manga entries by their mangaId string and
        // novel entries by their slug.
        when (entry) {
            is UnifiedHistoryEntry.Anime -> onRemoveAnime(entry.data.animeId)
            is UnifiedHistoryEntry.Manga -> onRemoveManga(entry.data.mangaId)
            is UnifiedHistoryEntry.Novel -> onRemoveNovel(entry.data.slug)
        }
    }
}
