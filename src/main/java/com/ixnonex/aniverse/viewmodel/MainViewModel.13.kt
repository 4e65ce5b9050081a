package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.ALL_PROVIDERS
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.Provider
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.download.DownloadManager
import com.ixnonex.aniverse.data.download.DownloadedAnimeEpisode
import com.ixnonex.aniverse.data.extractor.DirectStreamResolver
import com.ixnonex.aniverse.data.manga.MangaChapter
import com.ixnonex.aniverse.data.novel.NovelChapter
import com.ixnonex.aniverse.data.novel.NovelDetail
import com.ixnonex.aniverse.data.novel.NovelReaderSettings
import com.ixnonex.aniverse.data.novel.UnifiedNovelRepository
import kotlinx.coroutines.launch

// Loading novel chapters and chapter content, recording reading progress, and starting
// anime, novel and manga downloads.
// Members used here that are declared elsewhere in the class:
//   public final String getPreferredServerId()
//   public final UnifiedNovelRepository getNovelRepo()
//   public final DownloadManager getDownloadManager()
//   public final NovelDetail getSelectedNovel()
//   final void setNovelChapters(List<NovelChapter> list)
//   public final List<NovelChapter> getNovelChapters()
//   private final void setNovelChaptersPage(int i)
//   public final int getNovelChaptersPage()
//   final void setNovelChaptersMaxPage(int i)
//   public final int getNovelChaptersMaxPage()
//   private final void setNovelChaptersLoading(boolean z)
//   public final boolean getNovelChaptersLoading()
//   private final void setActiveChapterContent(NovelChapterContent content)
//   private final void setChapterContentLoading(boolean z)
//   private final void setChapterContentError(String s)
//   public final void setNovelReaderSettings(NovelReaderSettings settings)
//   final void setNovelHistory(Map<String, String> map)
//   public final Map<String, String> getNovelHistory()
//   final void setNovelHistoryList(List<NovelHistoryItem> list)
//   public final NovelHistoryItem getNovelHistoryItem(String slug)
//   public final void syncTimeSpentAndReadingToCloud()
class MainViewModel(
    application: Application,
    internal val storage: StorageManager,
    val novelRepo: UnifiedNovelRepository,
    val downloadManager: DownloadManager
) : AndroidViewModel(application) {

    /**
     * Clears the previous content and error before fetching, so a failed load never leaves the
     * last chapter on screen.
     */
    fun loadNovelChapter(novelSlug: String, chapterSlug: String) {
        viewModelScope.launch {
            chapterContentLoading = true
            chapterContentError = null
            activeChapterContent = null
            try {
                // A downloaded copy is preferred over the repository; if both return null, the
                // throw lands in the catch below and becomes the shown error.
                val content = downloadManager.getDownloadedNovelChapter(novelSlug, chapterSlug)
                    ?: novelRepo.getChapterContent(novelSlug, chapterSlug)
                    ?: throw IllegalStateException("Chapter content could not be retrieved")
                activeChapterContent = content
                // Adding a pair to the map replaces any earlier chapter for the same novel, so
                // each novel keeps only its latest chapter.
                novelHistory = (novelHistory + (novelSlug to chapterSlug))
                // The title falls back from the selected novel to stored history to the slug
                // itself, e.g. "my-novel" becomes "My novel".
                val novelTitle = selectedNovel?.title?.takeIf { it.isNotBlank() }
                    ?: storage.getNovelHistoryItem(novelSlug)?.title
                    ?: novelSlug.replace("-", " ").replaceFirstChar { it.uppercase() }
                val novelCover = selectedNovel?.cover?.takeIf { it.isNotBlank() } ?: storage.getNovelHistoryItem(novelSlug)?.cover ?: ""
                // Blank content titles fall back to the loaded chapter list, then to the raw
                // chapter slug.
                val chapTitle = content.title?.takeIf { it.isNotBlank() } ?: novelChapters.find { it.slug == chapterSlug }?.title ?: chapterSlug
                // Progress is recorded before the history list is reloaded, so the reloaded list
                // includes this chapter; cloud sync runs after both.
                storage.recordNovelProgress(novelSlug, novelTitle, novelCover, chapterSlug, chapTitle)
                novelHistoryList = storage.getNovelHistory()
                syncTimeSpentAndReadingToCloud()
            } catch (e: Exception) {
                // Exceptions without a message still produce a non-null error.
                chapterContentError = e.message ?: "Failed to load chapter content"
            } finally {
                chapterContentLoading = false
            }
        }
    }

    fun downloadAnimeEpisode(
        anime: Anime,
        episode: Int,
        provider: Provider? = null,
        episodeTitle: String? = null,
        quality: String = "Auto HD",
        audio: String = "Default"
    ) {
        // With no provider given, the preferred server id is looked up in ALL_PROVIDERS; if it
        // matches none, the first default "sub" direct provider is used, and first() throws if
        // that list is empty.
        val selProvider = provider ?: run {
            val id = getPreferredServerId()
            val matching = ALL_PROVIDERS.find { it.id == id }
            if (matching != null) matching else DirectStreamResolver.getDefaultDirectProviders("sub").first()
        }
        downloadManager.downloadAnimeEpisode(anime, episode, selProvider, episodeTitle, quality, audio)
    }

    fun isAnimeEpisodeDownloaded(animeId: Int, episode: Int): Boolean = downloadManager.isAnimeEpisodeDownloaded(animeId, episode)

    fun getDownloadedAnimeEpisode(animeId: Int, episode: Int): DownloadedAnimeEpisode? = downloadManager.getDownloadedAnimeEpisode(animeId, episode)

    fun deleteDownloadedAnimeEpisode(animeId: Int, episode: Int) = downloadManager.deleteDownloadedAnimeEpisode(animeId, episode)

    fun deleteDownloadedAnime(animeId: Int) = downloadManager.deleteDownloadedAnime(animeId)

    fun downloadNovelChapter(
        novelSlug: String,
        novelTitle: String,
        novelCover: String,
        chapterSlug: String,
        chapterTitle: String
    ) {
        downloadManager.downloadNovelChapter(novelSlug, novelTitle, novelCover, chapterSlug, chapterTitle, novelRepo)
    }

    /**
     * An explicit null novel still falls back to selectedNovel; if that is also null, nothing is
     * downloaded and no error is raised.
     */
    fun downloadNovelChapter(chapter: NovelChapter, novel: NovelDetail? = selectedNovel) {
        val n = novel ?: selectedNovel ?: return
        downloadManager.downloadNovelChapter(n.slug, n.title, n.cover, chapter, novelRepo)
    }

    fun downloadNovelChaptersBatch(
        novelSlug: String,
        novelTitle: String,
        novelCover: String,
        chapters: List<Pair<String, String>>
    ) {
        downloadManager.downloadNovelChaptersPairs(novelSlug, novelTitle, novelCover, chapters, novelRepo)
    }

    /**
     * Same fallback as the single-chapter overload: with no novel available the batch is silently
     * skipped.
     */
    fun downloadNovelChaptersBatch(chapters: List<NovelChapter>, novel: NovelDetail? = selectedNovel) {
        val n = novel ?: selectedNovel ?: return
        downloadManager.downloadNovelChaptersModels(n.slug, n.title, n.cover, chapters, novelRepo)
    }

    fun downloadMangaChapter(
        mangaId: String,
        mangaTitle: String,
        mangaPoster: String?,
        chapterId: String,
        chapterTitle: String
    ) {
        downloadManager.downloadMangaChapter(mangaId, mangaTitle, mangaPoster, chapterId, chapterTitle)
    }

    fun downloadMangaChapter(
        mangaId: String,
        mangaTitle: String,
        mangaPoster: String?,
        chapter: MangaChapter
    ) {
        downloadManager.downloadMangaChapter(mangaId, mangaTitle, mangaPoster, chapter)
    }

    fun downloadMangaChaptersBatchPairs(
        mangaId: String,
        mangaTitle: String,
        mangaPoster: String?,
        chapters: List<Pair<String, String>>
    ) {
        downloadManager.downloadMangaChaptersPairs(mangaId, mangaTitle, mangaPoster, chapters)
    }

    fun downloadMangaChaptersBatchModels(
        mangaId: String,
        mangaTitle: String,
        mangaPoster: String?,
        chapters: List<MangaChapter>
    ) {
        downloadManager.downloadMangaChaptersModels(mangaId, mangaTitle, mangaPoster, chapters)
    }

    fun loadMoreNovelChapters(slug: String) {
        // Skips the call while a page is loading or once the last known page has been reached.
        if (novelChaptersLoading || novelChaptersPage >= novelChaptersMaxPage) return
        viewModelScope.launch {
            novelChaptersLoading = true
            try {
                // The page counter advances only after a successful fetch, so a failed page is
                // requested again on the next call.
                val nextPage = novelChaptersPage + 1
                val (chapters, totalPages) = novelRepo.getChapters(slug, nextPage)
                // New chapters are appended without checking for duplicates.
                novelChapters = novelChapters + chapters
                novelChaptersPage = nextPage
                // The total page count comes from the latest response and replaces the earlier
                // value.
                novelChaptersMaxPage = totalPages
            } catch (e: Exception) {
                // A failed page load keeps the chapters already loaded
            } finally {
                novelChaptersLoading = false
            }
        }
    }

    fun updateNovelReaderSettings(settings: NovelReaderSettings) {
        novelReaderSettings = settings
    }
}
