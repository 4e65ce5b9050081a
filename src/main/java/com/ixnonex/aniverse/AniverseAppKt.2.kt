package com.ixnonex.aniverse

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.ixnonex.aniverse.data.manga.MangaRepository
import com.ixnonex.aniverse.ui.screens.AiringScreen
import com.ixnonex.aniverse.ui.screens.AvatarPickerScreen
import com.ixnonex.aniverse.ui.screens.BannerPickerScreen
import com.ixnonex.aniverse.ui.screens.BrowseScreen
import com.ixnonex.aniverse.ui.screens.DecorationClosetScreen
import com.ixnonex.aniverse.ui.screens.DirectChatScreen
import com.ixnonex.aniverse.ui.screens.DiscordHubScreen
import com.ixnonex.aniverse.ui.screens.DownloadsScreen
import com.ixnonex.aniverse.ui.screens.HomeScreen
import com.ixnonex.aniverse.ui.screens.LoginScreen
import com.ixnonex.aniverse.ui.screens.MangaHomeScreen
import com.ixnonex.aniverse.ui.screens.NotificationScreen
import com.ixnonex.aniverse.ui.screens.NovelHomeScreen
import com.ixnonex.aniverse.ui.screens.ProfileScreen
import com.ixnonex.aniverse.ui.screens.PublicProfileScreen
import com.ixnonex.aniverse.ui.screens.WatchTogetherScreen
import com.ixnonex.aniverse.ui.screens.WatchlistScreen
import com.ixnonex.aniverse.ui.screens.ZenkaiSplashScreen
import com.ixnonex.aniverse.viewmodel.MainViewModel

// Picks the composable for the current route and wires its navigation callbacks.
@Composable
private fun AnimatedContentScope.animatedScreen(model: MainViewModel, tab: String, detailId: Int, state: MutableState<List<String>>, s: String) {
    // The first matching branch wins. Exact routes are checked before the prefix routes, and
    // "watchlist" matches any route that merely starts with that word.
    when {
        s == "splash" -> {
            ZenkaiSplashScreen(onDone = { splashFinished(model, state) })
        }
        s == "home" -> {
            HomeScreen(
                model = model,
                onAnimeClick = { model.openAnimeDetail(it) },
                onPlayerOpen = { id, ep -> pushScreen(state, "player:$id:$ep:") },
                onMangaReaderOpen = { mId, chId -> pushScreen(state, "manga_reader:${MangaRepository.cleanWeebId(mId)}:${MangaRepository.cleanChapterId(chId)}") },
                onNovelOpen = { model.openNovelDetail(it) },
                onNovelReaderOpen = { nSlug, chSlug -> pushScreen(state, "novel_reader:$nSlug:$chSlug") }
            )
        }
        s == "manga" -> {
            MangaHomeScreen(
                model = model,
                onMangaClick = { model.openMangaDetail(it) },
                onMangaReaderOpen = { mId, chId -> pushScreen(state, "manga_reader:${MangaRepository.cleanWeebId(mId)}:${MangaRepository.cleanChapterId(chId)}") },
                onDownloads = { pushScreen(state, "downloads") }
            )
        }
        s == "novel" -> {
            NovelHomeScreen(
                model = model,
                onNovelClick = { model.openNovelDetail(it) },
                onNovelReaderOpen = { nSlug, chSlug -> pushScreen(state, "novel_reader:$nSlug:$chSlug") },
                onDownloads = { pushScreen(state, "downloads") }
            )
        }
        s == "browse" -> {
            // A back callback is passed only when browse sits on top of at least one other entry.
            // When it is the sole stack entry, or not the last one, onBack is null.
            val backClick = if (backStack(state).size > 1 && backStack(state).last() == "browse") {
                { popScreen(state) }
            } else null
            
            BrowseScreen(
                model = model, 
                onBack = backClick, 
                onAnimeClick = { model.openAnimeDetail(it) }
            )
        }
        s == "airing" -> {
            AiringScreen(model = model, onAnimeClick = { model.openAnimeDetail(it) })
        }
        s == "profile" -> {
            ProfileScreen(
                model = model,
                onAnimeClick = { model.openAnimeDetail(it) },
                onPlayerOpen = { id, ep -> pushScreen(state, "player:$id:$ep:") },
                onMangaClick = { model.openMangaDetail(it) },
                onWatchlistManga = { pushScreen(state, "watchlist:manga") },
                onWatchlistNovel = { pushScreen(state, "watchlist:novel") },
                onHomeTab = { switchTab(tab, model, state, "home") },
                onWatchlist = { pushScreen(state, "watchlist") },
                onLogin = { pushScreen(state, "login") },
                onAvatarPicker = { pushScreen(state, "avatar_picker") },
                onBannerPicker = { pushScreen(state, "banner_picker") },
                onDecorations = { pushScreen(state, "decorations") },
                onNotifications = { pushScreen(state, "notifications") },
                onCommunityRankings = { pushScreen(state, "community_rankings") },
                onPublicProfile = { userId -> pushScreen(state, "public_profile:$userId") }
            )
        }
        s == "notifications" -> {
            NotificationScreen(
                model = model,
                onBack = { popScreen(state) },
                onDiscordHub = { pushScreen(state, "discord_hub") },
                onDirectChat = { partnerId -> pushScreen(state, "direct_chat:$partnerId") },
                onLogin = { pushScreen(state, "login") },
                onPush = { pushScreen(state, it) }
            )
        }
        s == "downloads" -> {
            DownloadsScreen(
                model = model,
                onBack = { popScreen(state) },
                onPlayerOpen = { id, ep -> pushScreen(state, "player:$id:$ep:") },
                onNovelReaderOpen = { novelSlug, chapterSlug -> pushScreen(state, "novel_reader:$novelSlug:$chapterSlug") },
                onMangaReaderOpen = { mangaId, chapterId -> pushScreen(state, "manga_reader:${MangaRepository.cleanWeebId(mangaId)}:${MangaRepository.cleanChapterId(chapterId)}") }
            )
        }
        s == "decorations" -> {
            DecorationClosetScreen(
                model = model,
                onBack = { popScreen(state) }
            )
        }
        // Several route names are aliases for the same hub screen.
        s == "discord_hub" || s == "community" || s == "discord" || s == "community_rankings" || s == "rankings" -> {
            DiscordHubScreen(onBack = { popScreen(state) })
        }
        s.startsWith("direct_chat:") -> {
            // Everything after the prefix becomes the id, including any further colons. A bare
            // "direct_chat:" gives an empty id.
            val partnerId = s.removePrefix("direct_chat:")
            DirectChatScreen(
                partnerId = partnerId,
                model = model,
                onBack = { popScreen(state) },
                onPublicProfile = { userId -> pushScreen(state, "public_profile:$userId") },
                onAnimeClick = { id -> model.openAnimeDetail(id) }
            )
        }
        s.startsWith("public_profile:") -> {
            val profileUserId = s.removePrefix("public_profile:")
            PublicProfileScreen(
                profileUserId = profileUserId,
                model = model,
                onBack = { popScreen(state) },
                onAnimeClick = { id -> model.openAnimeDetail(id) },
                onMangaClick = { slug -> model.openMangaDetail(slug) },
                onNovelClick = { slug -> model.openNovelDetail(slug) },
                onDirectChat = { userId -> pushScreen(state, "direct_chat:$userId") }
            )
        }
        s == "watchtogether" || s.startsWith("watchtogether:") -> {
            // removePrefix returns the string unchanged when the colon is absent, so a bare
            // "watchtogether" has to be caught by the equality check. Both it and "watchtogether:"
            // yield a null room.
            val initialRoom = s.removePrefix("watchtogether:").let { if (it == "watchtogether" || it.isBlank()) null else it }
            WatchTogetherScreen(model = model, onBack = { popScreen(state) }, initialRoom = initialRoom)
        }
        s == "login" -> {
            LoginScreen(
                model = model,
                onBack = { popScreen(state) },
                onDone = { popScreen(state) }
            )
        }
        s == "avatar_picker" -> {
            AvatarPickerScreen(
                currentUrl = model.userProfile.avatarUrl,
                onPick = { picked ->
                    model.updateCloudProfile(avatarUrl = picked)
                    popScreen(state)
                },
                onBack = { popScreen(state) }
            )
        }
        s == "banner_picker" -> {
            BannerPickerScreen(
                currentUrl = model.userProfile.bannerUrl,
                onPick = { picked ->
                    model.updateCloudProfile(bannerUrl = picked)
                    popScreen(state)
                },
                onBack = { popScreen(state) }
            )
        }
        s.startsWith("watchlist") -> {
            val tabIdx = when {
                // ":manga_history" must be tested before ":manga", because a route containing
                // ":manga_history" also contains ":manga" and would otherwise open tab 2 instead
                // of 3. For example, "watchlist:manga_history" gives 3, "watchlist:manga" gives 2,
                // and a plain "watchlist" falls through to 0.
                s.contains(":manga_history") -> 3
                s.contains(":manga") -> 2
                s.contains(":anime_history") -> 1
                s.contains(":novel") -> 4
                else -> 0
            }
            WatchlistScreen(
                model = model,
                initialTab = tabIdx,
                onAnimeClick = { model.openAnimeDetail(it) },
                onPlayerOpen = { id, ep -> pushScreen(state, "player:$id:$ep:") },
                onMangaClick = { model.openMangaDetail(it) },
                onMangaReaderOpen = { mId, chId -> pushScreen(state, "manga_reader:${MangaRepository.cleanWeebId(mId)}:${MangaRepository.cleanChapterId(chId)}") },
                onNovelClick = { model.openNovelDetail(it) },
                onNovelReaderOpen = { nSlug, chSlug -> pushScreen(state, "novel_reader:$nSlug:$chSlug") },
                onBack = if (backStack(state).size > 1) { { popScreen(state) } } else null
            )
        }
        // Deep-link detail routes hand off to the model and leave the route.
        s.startsWith("detail:") -> {
            // Keyed on detailId rather than on s, so the effect runs again only when that id
            // changes. The detail is opened first and the route is then popped, so the "detail:"
            // entry does not stay on the stack.
            LaunchedEffect(detailId) {
                model.openAnimeDetail(detailId)
                popScreen(state)
            }
        }
        s.startsWith("manga_detail:") -> {
            val slug = s.removePrefix("manga_detail:")
            // The effect opens the detail, then pops this route, so the entry never remains on the
            // stack. A repeated slug does not restart the effect.
            LaunchedEffect(slug) {
                model.openMangaDetail(slug)
                popScreen(state)
            }
        }
        s.startsWith("novel_detail:") -> {
            val slug = s.removePrefix("novel_detail:")
            LaunchedEffect(slug) {
                model.openNovelDetail(slug)
                popScreen(state)
            }
        }
        // These routes only fill this slot with an empty full-size Box.
        s.startsWith("player:") || s.startsWith("manga_reader:") || s.startsWith("novel_reader:") -> {
            Box(modifier = Modifier.fillMaxSize())
        }
        else -> {}
    }
}
