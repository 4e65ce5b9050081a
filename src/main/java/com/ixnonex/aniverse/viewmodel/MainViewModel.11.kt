package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.UserProfile
import com.ixnonex.aniverse.data.manga.MangaBookmarkType
import com.ixnonex.aniverse.data.manga.MangaHistoryItem
import com.ixnonex.aniverse.data.manga.MangaRepository
import com.ixnonex.aniverse.data.novel.NovelHistoryItem
import com.ixnonex.aniverse.data.novel.NovelSource
import com.ixnonex.aniverse.data.novel.UnifiedNovelRepository
import com.ixnonex.aniverse.ui.theme.AnimeTheme
import com.ixnonex.aniverse.util.UserPreferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val storage = StorageManager(application)

    private var mangaSearchJob: Job? = null

    val novelRepo = UnifiedNovelRepository(NovelSource.ReadLightNovel)

    // --- Actions ---
    fun searchManga(query: String) {
        // Cancel the previous search first so a slower, older query cannot finish late and
        // overwrite the results of the newer one.
        mangaSearchJob?.cancel()
        mangaSearchJob = viewModelScope.launch { runMangaSearch(query) }
    }

    fun toggleMangaBookmark(
        mangaId: String,
        title: String,
        poster: String? = null,
        type: String? = "Manga",
        latestChapter: String? = null,
        bookmarkType: MangaBookmarkType = MangaBookmarkType.SERIES,
        chapterId: String? = null,
        chapterNumber: String? = null,
        pageIndex: Int = 0,
        pageCount: Int = 0
    ): Boolean {
        // Returns whatever storage reports after the toggle. The bookmark list is then re-read
        // from storage rather than patched in memory.
        val now = storage.toggleMangaBookmark(
            mangaId, title, poster, type, latestChapter,
            bookmarkType, chapterId, chapterNumber, pageIndex, pageCount
        )
        mangaBookmarks = storage.getMangaBookmarks()
        syncTimeSpentAndReadingToCloud()
        return now
    }

    fun isMangaBookmarked(mangaId: String): Boolean = storage.isMangaBookmarked(mangaId)

    fun isChapterBookmarked(mangaId: String, chapterId: String?, chapterNumber: String? = null): Boolean =
        storage.isChapterBookmarked(mangaId, chapterId, chapterNumber)

    fun isPageBookmarked(mangaId: String, chapterId: String?, pageIndex: Int): Boolean =
        storage.isPageBookmarked(mangaId, chapterId, pageIndex)

    fun removeMangaBookmark(
        mangaId: String,
        bookmarkType: MangaBookmarkType? = null,
        chapterId: String? = null,
        pageIndex: Int? = null
    ) {
        storage.removeMangaBookmark(mangaId, bookmarkType, chapterId, pageIndex)
        mangaBookmarks = storage.getMangaBookmarks()
        syncTimeSpentAndReadingToCloud()
    }

    fun recordMangaProgress(
        mangaId: String,
        title: String,
        poster: String? = null,
        type: String? = "Manga",
        chapterId: String,
        chapterNumber: String,
        chapterTitle: String? = null,
        pageIndex: Int = 0,
        pageCount: Int = 0
    ) {
        storage.recordMangaProgress(
            mangaId, title, poster, type,
            chapterId, chapterNumber, chapterTitle, pageIndex, pageCount
        )
        mangaHistory = storage.getMangaHistory()
        syncTimeSpentAndReadingToCloud()
    }

    fun getMangaHistoryItem(mangaId: String): MangaHistoryItem? {
        // Match either the exact id or the same cleaned id. A blank cleaned id is excluded so that
        // two unrelated ids that both clean to blank are not treated as one. If nothing matches in
        // memory, storage is asked.
        val canonical = MangaRepository.cleanWeebId(mangaId)
        return mangaHistory.firstOrNull {
            it.mangaId == mangaId ||
                (canonical.isNotBlank() && MangaRepository.cleanWeebId(it.mangaId) == canonical)
        } ?: storage.getMangaHistoryItem(mangaId)
    }

    fun getMangaChapterPageProgress(mangaId: String, chapterId: String): Int =
        storage.getMangaChapterPageProgress(mangaId, chapterId)

    fun removeMangaHistory(mangaId: String) {
        storage.removeMangaHistory(mangaId)
        mangaHistory = storage.getMangaHistory()
    }

    fun getNovelHistoryItem(slug: String): NovelHistoryItem? {
        return novelHistoryList.firstOrNull { it.slug == slug } ?: storage.getNovelHistoryItem(slug)
    }

    fun removeNovelHistory(slug: String) {
        storage.removeNovelHistory(slug)
        novelHistoryList = storage.getNovelHistory()
        // The map is rebuilt from the list; if a slug appears twice, associate keeps the last
        // entry.
        novelHistory = novelHistoryList.associate { it.slug to it.lastChapterSlug }
        syncTimeSpentAndReadingToCloud()
    }

    fun updateUserProfile(profile: UserProfile) {
        storage.saveUserProfile(profile)
        userProfile = profile
    }

    fun setTheme(theme: AnimeTheme) {
        // copy keeps the other theme fields; the settings are saved before the observable state
        // changes.
        val settings = themeSettings.copy(theme = theme)
        storage.saveThemeSettings(settings)
        themeSettings = settings
    }

    fun setReducedMotion(enabled: Boolean) {
        val settings = themeSettings.copy(reducedMotion = enabled)
        storage.saveThemeSettings(settings)
        themeSettings = settings
    }

    fun setPowerSaving(enabled: Boolean) {
        val settings = themeSettings.copy(powerSaving = enabled)
        storage.saveThemeSettings(settings)
        themeSettings = settings
    }

    fun setPreferredRefreshRate(hz: Int) {
        val settings = themeSettings.copy(refreshRate = hz)
        storage.saveThemeSettings(settings)
        themeSettings = settings
    }

    fun setPreferredServer(serverId: String) {
        preferredServerId = serverId
        storage.savePreferredServerId(serverId)
    }

    private val _isAutoPlayNext: MutableState<Boolean> = mutableStateOf(storage.isAutoPlayNext())

    private val _isAutoSkipIntroOutro: MutableState<Boolean> = mutableStateOf(storage.isAutoSkipIntroOutro())

    /**
     * This always starts as false on each new view model, because it is never read from storage.
     */
    private val _isPlayEmbed: MutableState<Boolean> = mutableStateOf(false)

    fun setAutoPlayNext(enabled: Boolean) {
        _isAutoPlayNext.value = enabled
        storage.setAutoPlayNext(enabled)
    }

    fun setAutoSkipIntroOutro(enabled: Boolean) {
        _isAutoSkipIntroOutro.value = enabled
        storage.setAutoSkipIntroOutro(enabled)
    }

    fun setPlayEmbed(enabled: Boolean) {
        _isPlayEmbed.value = enabled
        // NOTE: Play Embedded is not persisted to prefs
    }

    fun setNovelSource(source: NovelSource) {
        // Selecting the active source again does nothing: no reload and no preference write.
        if (activeNovelSource == source) return
        activeNovelSource = source
        novelRepo.setSource(source)
        // Persist the selected source; failures are ignored
        viewModelScope.launch {
            try {
                UserPreferences.saveActiveNovelSource(getApplication(), source.id)
            } catch (_: Exception) {}
        }
        // Clear the previous source's lists so its entries do not stay on screen while the new
        // source's home page loads.
        novelRankings = emptyList()
        novelPopular = emptyList()
        novelLatest = emptyList()
        novelLightNovels = emptyList()
        loadNovelHome(true)
    }

    fun loadNovelHome(force: Boolean = false) {
        // Skips the load only when rankings and popular both already hold items and no load is
        // running. Latest and light novels are not checked, and force always reloads.
        if (!force && novelRankings.isNotEmpty() && novelPopular.isNotEmpty() && !novelHomeLoading) return
        viewModelScope.launch {
            novelHomeLoading = true
            novelHomeError = null
            try {
                val home = novelRepo.getHome(1)
                novelRankings = home.rankings
                novelPopular = home.popular
                novelLatest = home.latest
                novelLightNovels = home.lightNovels
            } catch (e: Exception) {
                // Falls back to a fixed message when the exception carries none.
                novelHomeError = e.message ?: "Failed to load novels"
            } finally {
                // The loading flag is cleared on success, on failure and on cancellation.
                novelHomeLoading = false
            }
        }
    }
}
