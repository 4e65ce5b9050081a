package com.ixnonex.aniverse

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.Provider
import com.ixnonex.aniverse.data.manga.MangaRepository
import com.ixnonex.aniverse.ui.animation.SharedPosterCoordinator
import com.ixnonex.aniverse.ui.animation.SharedTransitionPhase
import com.ixnonex.aniverse.ui.screens.DetailScreen
import com.ixnonex.aniverse.ui.screens.MangaDetailScreen
import com.ixnonex.aniverse.ui.screens.MangaReaderScreen
import com.ixnonex.aniverse.ui.screens.NovelDetailScreen
import com.ixnonex.aniverse.ui.screens.NovelReaderScreen
import com.ixnonex.aniverse.ui.screens.PlayerScreen
import com.ixnonex.aniverse.ui.screens.ZenkaiRelease
import com.ixnonex.aniverse.viewmodel.MainViewModel

// This file holds part of the top-level functions of AniverseApp.kt: the content blocks
// for the anime, manga and novel detail and reader screens and the player, plus the
// setters for the navigation stack and the release state.
// Used here, declared elsewhere in this file:
//   fun currentStack(state: MutableState<List<String>>): List<String>
//   private fun push(state: MutableState<List<String>>, s: String)
//   private fun pop(state: MutableState<List<String>>)
private fun openHome(model: MainViewModel, state: MutableState<List<String>>) {
    // Resets the whole stack to just home. Home data loads only when trending is empty, so
    // returning home does not refetch.
    setStack(state, listOf("home"))
    if (model.trending.isEmpty()) model.loadHome()
}

@Composable
private fun AnimeDetailContent(
    animeId: Int?,
    model: MainViewModel,
    coordinator: SharedPosterCoordinator,
    state: MutableState<List<String>>,
    scope: AnimatedVisibilityScope
) {
    animeId?.let { id ->
        val goBack = remember(coordinator, model) {
            {
                // The reverse poster animation runs only while the shared transition is presented
                // or still going forward; in any other phase the detail closes at once with no
                // animation.
                if (coordinator.phase == SharedTransitionPhase.PRESENTED || coordinator.phase == SharedTransitionPhase.FORWARD) {
                    coordinator.returnBack { model.closeAnimeDetail() }
                } else {
                    model.closeAnimeDetail()
                }
            }
        }
        // Routes are colon-separated, as in "player:12:3:abc" for anime 12, episode 3 and provider
        // id "abc".
        val openPlayer = remember { { animeId: Int, episode: Int, provider: Provider -> push(state, "player:$animeId:$episode:${provider.id}") } }
        // A null room means creation failed, so the stack stays as it is and the detail remains
        // open.
        val openWatchTogether = remember(model) {
            { anime: Anime, episode: Int ->
                model.createWatchTogetherRoom("${anime.title} Watch Party", anime, episode, onCreated = { room ->
                    if (room != null) {
                        // The detail closes first, so returning from the watch-together screen
                        // does not land back on it.
                        model.closeAnimeDetail()
                        push(state, "watchtogether:${room.id}")
                    }
                })
            }
        }
        DetailScreen(
            model = model,
            animeId = id,
            onBack = goBack,
            onPlay = openPlayer,
            onWatchTogether = openWatchTogether,
        )
    }
}

@Composable
private fun MangaDetailContent(
    mangaId: String?,
    model: MainViewModel,
    coordinator: SharedPosterCoordinator,
    state: MutableState<List<String>>,
    scope: AnimatedVisibilityScope
) {
    mangaId?.let { id ->
        val goBack = remember(coordinator, model) {
            {
                if (coordinator.phase == SharedTransitionPhase.PRESENTED || coordinator.phase == SharedTransitionPhase.FORWARD) {
                    coordinator.returnBack { model.closeMangaDetail() }
                } else {
                    model.closeMangaDetail()
                }
            }
        }
        // Both ids go through the MangaRepository cleaners before being placed in the
        // colon-separated reader route.
        val openReader = remember { { mId: String, chId: String -> push(state, "manga_reader:${MangaRepository.cleanWeebId(mId)}:${MangaRepository.cleanChapterId(chId)}") } }
        MangaDetailScreen(
            model = model,
            weebId = id,
            onBack = goBack,
            onReadChapter = openReader
        )
    }
}

@Composable
private fun NovelDetailContent(
    novelSlug: String?,
    model: MainViewModel,
    coordinator: SharedPosterCoordinator,
    state: MutableState<List<String>>,
    scope: AnimatedVisibilityScope
) {
    novelSlug?.let { slug ->
        val goBack = remember(coordinator, model) {
            {
                if (coordinator.phase == SharedTransitionPhase.PRESENTED || coordinator.phase == SharedTransitionPhase.FORWARD) {
                    coordinator.returnBack { model.closeNovelDetail() }
                } else {
                    model.closeNovelDetail()
                }
            }
        }
        val openReader = remember { { nSlug: String, chSlug: String -> push(state, "novel_reader:$nSlug:$chSlug") } }
        NovelDetailScreen(
            model = model,
            novelSlug = slug,
            onBack = goBack,
            onReadChapter = openReader
        )
    }
}

@Composable
private fun PlayerContent(
    visible: Boolean,
    model: MainViewModel,
    animeId: Int,
    episode: Int,
    providerId: String,
    state: MutableState<List<String>>,
    scope: AnimatedVisibilityScope
) {
    if (visible) {
        val onExit = remember { { pop(state) } }
        PlayerScreen(
            model = model,
            animeId = animeId,
            episode = episode,
            providerId = providerId,
            onExit = onExit
        )
    }
}

@Composable
private fun MangaReaderContent(
    visible: Boolean,
    model: MainViewModel,
    mangaId: String,
    chapterId: String,
    state: MutableState<List<String>>,
    scope: AnimatedVisibilityScope
) {
    if (visible) {
        val exit = remember(model) {
            {
                // Storage data is refreshed before the reader leaves, so the screen below sees the
                // current stored state.
                model.refreshStorageData()
                // Every manga reader entry is dropped, not only the top one. If nothing is left,
                // the stack falls back to "manga" so it is never empty.
                val stack = currentStack(state).filterNot { it.startsWith("manga_reader:") }
                setStack(state, stack.ifEmpty { listOf("manga") })
            }
        }
        // Keyed on mangaId so the new route uses the current manga after a switch.
        val onChapChange = remember(mangaId) {
            { newCh: String ->
                // Replace the reader entry with one for the new chapter
                val safeNewCh = MangaRepository.cleanChapterId(newCh)
                // Chapter changes never grow the stack, so back from the reader returns to
                // whatever was below it. For example, [home, manga_reader:a:1] becomes [home,
                // manga_reader:a:2].
                val stack = currentStack(state).filterNot { it.startsWith("manga_reader:") }
                setStack(state, stack + "manga_reader:$mangaId:$safeNewCh")
            }
        }
        MangaReaderScreen(
            model = model,
            mangaId = mangaId,
            chapterId = chapterId,
            onExit = exit,
            onChapterChanged = onChapChange
        )
    }
}

@Composable
private fun NovelReaderContent(
    visible: Boolean,
    model: MainViewModel,
    novelSlug: String,
    chapterSlug: String,
    state: MutableState<List<String>>,
    scope: AnimatedVisibilityScope
) {
    if (visible) {
        val exit = remember {
            {
                // Same rule as the manga reader: all novel reader entries are removed, with
                // "novel" as the fallback when the stack would be empty.
                val stack = currentStack(state).filterNot { it.startsWith("novel_reader:") }
                setStack(state, stack.ifEmpty { listOf("novel") })
            }
        }
        val onChapChange = remember(novelSlug) {
            { newCh: String ->
                // Replace the reader entry with one for the new chapter
                val stack = currentStack(state).filterNot { it.startsWith("novel_reader:") }
                setStack(state, stack + "novel_reader:$novelSlug:$newCh")
            }
        }
        NovelReaderScreen(
            model = model,
            novelSlug = novelSlug,
            chapterSlug = chapterSlug,
            onExit = exit,
            onChapterChanged = onChapChange
        )
    }
}

/**
 * The list is always replaced as a whole, never changed in place.
 */
private fun setStack(stack: MutableState<List<String>>, value: List<String>) {
    stack.value = value
}

private fun setRelease(state: MutableState<ZenkaiRelease?>, value: ZenkaiRelease?) {
    state.value = value
}
