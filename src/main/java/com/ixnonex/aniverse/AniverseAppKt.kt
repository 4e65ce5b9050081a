package com.ixnonex.aniverse

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.ixnonex.aniverse.ui.animation.SharedPosterCoordinator
import com.ixnonex.aniverse.ui.animation.SharedTransitionPhase
import com.ixnonex.aniverse.ui.screens.ZenkaiRelease
import com.ixnonex.aniverse.viewmodel.MainViewModel

private fun DisposableEffectScope.observeAppForeground(owner: LifecycleOwner, model: MainViewModel): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME,
            Lifecycle.Event.ON_START -> model.setAppForeground(true)
            Lifecycle.Event.ON_PAUSE,
            Lifecycle.Event.ON_STOP -> model.setAppForeground(false)
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun currentBackStack(state: MutableState<List<String>>): List<String> = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pushScreen(state: MutableState<List<String>>, screen: String) {
    setBackStack(state, currentBackStack(state) + screen)
}

private fun popScreen(state: MutableState<List<String>>) {
    // The root screen is never popped, so a stack of one stays as it is.
    if (currentBackStack(state).size > 1) {
        setBackStack(state, currentBackStack(state).dropLast(1))
    }
}

private fun switchTab(current: String, model: MainViewModel, state: MutableState<List<String>>, tab: String) {
    // Re-selecting the current tab keeps its stack instead of resetting it.
    if (current == tab) return
    // Switching tabs drops the whole stack, leaving the tab as the only entry.
    setBackStack(state, listOf(tab))
    // Airing, browse and home load only when their list is empty; the other known tabs reload on
    // every switch, and unknown tabs load nothing.
    when (tab) {
        "airing" -> if (model.airing.isEmpty()) model.loadAiring()
        "browse" -> if (model.browse.isEmpty()) model.loadBrowse()
        "home" -> if (model.trending.isEmpty()) model.loadHome()
        "watchlist" -> model.refreshStorageData()
        "profile" -> model.refreshStorageData()
        "manga" -> model.loadMangaHome()
        "novel" -> model.loadNovelHome()
    }
}

private fun handleBack(
    forcePop: Boolean,
    model: MainViewModel,
    coordinator: SharedPosterCoordinator,
    screen: String,
    state: MutableState<List<String>>,
) {
    // forcePop skips all detail and transition handling and just pops one screen.
    if (forcePop) {
        popScreen(state)
        return
    }
    // Open detail overlays are closed before the back stack is touched, checked as anime, then
    // manga, then novel, and one back press closes only one.
    if (model.activeDetailAnimeId != null) {
        // Only a presented or still-opening shared transition is reversed, and the detail closes
        // in returnBack's callback; in any other phase it closes at once.
        if (coordinator.phase == SharedTransitionPhase.PRESENTED || coordinator.phase == SharedTransitionPhase.FORWARD) {
            coordinator.returnBack { model.closeAnimeDetail() }
        } else {
            model.closeAnimeDetail()
        }
    } else if (model.activeDetailMangaId != null) {
        if (coordinator.phase == SharedTransitionPhase.PRESENTED || coordinator.phase == SharedTransitionPhase.FORWARD) {
            coordinator.returnBack { model.closeMangaDetail() }
        } else {
            model.closeMangaDetail()
        }
    } else if (model.activeDetailNovelSlug != null) {
        if (coordinator.phase == SharedTransitionPhase.PRESENTED || coordinator.phase == SharedTransitionPhase.FORWARD) {
            coordinator.returnBack { model.closeNovelDetail() }
        } else {
            model.closeNovelDetail()
        }
    } else if (screen.startsWith("detail:")) {
        if (coordinator.phase == SharedTransitionPhase.PRESENTED || coordinator.phase == SharedTransitionPhase.FORWARD) {
            coordinator.returnBack { popScreen(state) }
        } else {
            popScreen(state)
        }
    } else {
        popScreen(state)
    }
}

private fun currentRelease(state: MutableState<ZenkaiRelease>): ZenkaiRelease = state.value
