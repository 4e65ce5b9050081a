/*
 * Plays one episode at a time. It resolves a stream for the current episode and plays it in one
 * ExoPlayer that lasts as long as the screen. Under the video box it shows the episode list, the
 * settings panel or the captions panel. A stream comes from a downloaded file, a direct-stream
 * server or a server's embed page, which is either sniffed for a stream or, in Play Embed mode,
 * shown in a WebView. Changing the episode, the server index or the retry counter restarts
 * resolution. Remembered state holders are passed to the listener, gesture and caption helpers,
 * which write them directly. A 500 ms loop polls the position for captions, auto-skip and saved
 * progress.
 */
package com.ixnonex.aniverse.ui.screens

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.activity.ComponentActivity
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.ixnonex.aniverse.MainActivity
import com.ixnonex.aniverse.data.animesalt.AnimeSaltResolver
import com.ixnonex.aniverse.data.ALL_PROVIDERS
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.CurrentActivityMode
import com.ixnonex.aniverse.data.SkipInterval
import com.ixnonex.aniverse.data.SubtitleCue
import com.ixnonex.aniverse.data.aniskip.AniSkipRepository
import com.ixnonex.aniverse.data.discord.DiscordRpcService
import com.ixnonex.aniverse.data.download.DownloadStatus
import com.ixnonex.aniverse.data.extractor.DirectStreamResolver
import com.ixnonex.aniverse.data.mapping.AniBridgeResolver
import com.ixnonex.aniverse.data.subtitles.SubtitleTrack
import com.ixnonex.aniverse.data.subtitles.TranslationService
import com.ixnonex.aniverse.data.subtitles.findCueAt
import com.ixnonex.aniverse.data.tmdb.TmdbEpisodeStill
import com.ixnonex.aniverse.data.tmdb.TmdbRepository
import com.ixnonex.aniverse.data.tmdb.fetchEpisodesMapped
import com.ixnonex.aniverse.player.AudioTrackInfo
import com.ixnonex.aniverse.player.CaptionPlayStatus
import com.ixnonex.aniverse.player.CineLoadingBarRenderer
import com.ixnonex.aniverse.player.CineSeekbarRenderer
import com.ixnonex.aniverse.player.CinePlayerListener
import com.ixnonex.aniverse.player.ComposableSingletonsCinePlayerViewKt
import com.ixnonex.aniverse.player.DetachPlayerOnDispose
import com.ixnonex.aniverse.player.PlayerEngineMode
import com.ixnonex.aniverse.player.PlayerThemePack
import com.ixnonex.aniverse.player.SeekbarStyle
import com.ixnonex.aniverse.player.QualityTrackInfo
import com.ixnonex.aniverse.player.SniffedStream
import com.ixnonex.aniverse.player.StreamSniffer
import com.ixnonex.aniverse.player.SubtitleTrackInfo
import com.ixnonex.aniverse.player.WebAppInterface
import com.ixnonex.aniverse.player.notifyNextEpisodeIfDue
import com.ixnonex.aniverse.player.clearAutoSkipToast
import com.ixnonex.aniverse.player.detectLockDrag
import com.ixnonex.aniverse.player.downloadCaption
import com.ixnonex.aniverse.player.prefetchCuesAhead
import com.ixnonex.aniverse.player.searchCaptions
import com.ixnonex.aniverse.player.formatTime
import com.ixnonex.aniverse.player.playerGestures
import com.ixnonex.aniverse.player.registerVolumeChangeReceiver
import com.ixnonex.aniverse.service.ActivePlayerHolder
import com.ixnonex.aniverse.service.PlayerNotificationService
import com.ixnonex.aniverse.ui.components.DownloadAnimeOptionsSheet
import com.ixnonex.aniverse.ui.theme.ottAccent
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.util.UserPreferences
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The player overlay for `player:<animeId>:<ep>[:<provider>]`. providerId is the server to start
 * with; blank means the user's preferred server. The stream of the chosen server plays in
 * ExoPlayer; when none can be had, the error panel offers Retry, Try Another Server and Go Back.
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(
    model: MainViewModel,
    animeId: Int,
    episode: Int,
    providerId: String,
    onExit: () -> Unit
) {
    val context = LocalContext.current
    // This is null when the context is not an Activity. The orientation change, immersive mode,
    // PiP tracking and the PiP button then do nothing here.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    // Uses the selected anime only when its id matches, then any anime the model already knows.
    // Failing both, it uses a placeholder with a blank title, which makes the TMDB effect skip and
    // leaves the controls showing only the episode.
    val anime = model.selected?.takeIf { it.id == animeId } ?: model.findKnownAnime(animeId)
        ?: Anime(id = animeId, title = "", cover = "")
    // Keyed on animeId. It asks the model to open the detail only when neither lookup above finds
    // the anime.
    LaunchedEffect(animeId) {
        if (model.selected?.id != animeId && model.findKnownAnime(animeId) == null) model.openDetail(animeId)
    }

    val providers = remember { ALL_PROVIDERS }
    // The starting server is providerId, or the preferred server when providerId is blank. An id
    // that isn't in the list gives -1, which coerceAtLeast turns into 0, the first provider. The
    // state is remembered without a key, so a later providerId doesn't move it.
    val providerIndex = remember {
        mutableIntStateOf(providers.indexOfFirst { it.id == providerId.ifBlank { model.preferredServerId } }.coerceAtLeast(0))
    }
    val currentEpisode = remember { mutableIntStateOf(episode) }
    // Uses the episode count, else the aired count (nextEpisode - 1), else 0, and never less than
    // the episode playing. Example: episodes null, nextEpisode 13 and current 14 give maxOf(12,
    // 14) = 14.
    val totalEpisodes = maxOf(anime.episodes ?: anime.nextEpisode?.minus(1) ?: 0, currentEpisode.intValue)
    // Used only as a key of the resolve effect. Retry increments it to run resolution again for
    // the same episode and server.
    val retryKey = remember { mutableIntStateOf(0) }

    // Player state shared with the CinePlayer pieces.
    val exoPlayer = remember { mutableStateOf<ExoPlayer?>(ExoPlayer.Builder(context).build()) }
    val streamUrl = remember { mutableStateOf<String?>(null) }
    val skipIntervals = remember { mutableStateOf<List<SkipInterval>>(emptyList()) }
    val isResolving = remember { mutableStateOf(true) }
    val isBuffering = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    val durationMs = remember { mutableLongStateOf(0L) }
    val currentPositionMs = remember { mutableLongStateOf(0L) }
    // Set back to false before each new stream and passed to that stream's listener together with
    // the saved position.
    val hasAppliedInitialSeek = remember { mutableStateOf(false) }
    val resumeToastText = remember { mutableStateOf<String?>(null) }
    val autoPlayNextEnabled = remember { mutableStateOf(model.isAutoPlayNext) }
    val activeLoadedCues = remember { mutableStateOf<List<SubtitleCue>>(emptyList()) }
    val isCaptionsEnabled = remember { mutableStateOf(true) }
    val activeCuesText = remember { mutableStateOf<String?>(null) }
    val audioTracks = remember { mutableStateOf<List<AudioTrackInfo>>(emptyList()) }
    val qualityTracks = remember { mutableStateOf<List<QualityTrackInfo>>(emptyList()) }
    val subtitleTracks = remember { mutableStateOf<List<SubtitleTrackInfo>>(emptyList()) }
    // Starts empty, and the height below starts at 0, until the preferences effect fills them. A
    // listener created before that sees these starting values.
    val preferredAudioLanguage = remember { mutableStateOf("") }
    val preferredQualityHeight = remember { mutableIntStateOf(0) }
    val playbackErrorCode = remember { mutableStateOf<String?>(null) }
    val playbackErrorInfo = remember { mutableStateOf<String?>(null) }
    // Chosen anew on each resolve. IFRAME_FALLBACK is what puts the embed WebView over the video
    // box.
    val engineMode = remember { mutableStateOf(PlayerEngineMode.NATIVE_EXO) }
    val sniffedStream = remember { mutableStateOf<SniffedStream?>(null) }
    val embedPageUrl = remember { mutableStateOf<String?>(null) }
    // Gesture and HUD state.
    val isInPip = remember { mutableStateOf(false) }
    // The gesture holders below are written by playerGestures and read by the overlays. The keys
    // and trigger counters only restart the effects that watch them.
    val isScreenLocked = remember { mutableStateOf(false) }
    val showUnlockPrompt = remember { mutableStateOf(false) }
    val unlockPromptTimerKey = remember { mutableIntStateOf(0) }
    val isHolding2x = remember { mutableStateOf(false) }
    val playbackSpeed = remember { mutableFloatStateOf(1f) }
    val swipeSeekDeltaMs = remember { mutableLongStateOf(0L) }
    val swipeSeekTargetMs = remember { mutableLongStateOf(0L) }
    val isSwipeSeeking = remember { mutableStateOf(false) }
    val currentVolumeFraction = remember { mutableFloatStateOf(0f) }
    val showVolumeHud = remember { mutableStateOf(false) }
    val showBrightnessHud = remember { mutableStateOf(false) }
    val hudResetTrigger = remember { mutableIntStateOf(0) }
    val currentBrightnessFraction = remember { mutableFloatStateOf(0.5f) }
    val controlsTimeoutKey = remember { mutableIntStateOf(0) }
    val doubleTapSide = remember { mutableStateOf<String?>(null) }
    val accumulatedSeekSeconds = remember { mutableIntStateOf(0) }
    val doubleTapTriggerKey = remember { mutableIntStateOf(0) }
    val resizeMode = remember { mutableIntStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    val fitNotificationText = remember { mutableStateOf<String?>(null) }
    val showControls = remember { mutableStateOf(true) }
    val isScreenExiting = remember { mutableStateOf(false) }
    // Read from storage once. Picking a theme pack replaces it and saves it again. The lock
    // fractions below start from its saved placement.
    val playerCustomization = remember { mutableStateOf(model.storage.getCinePlayerCustomization()) }
    val lockXFraction = remember { mutableFloatStateOf(playerCustomization.value.placement.lockCustomXFraction) }
    val lockYFraction = remember { mutableFloatStateOf(playerCustomization.value.placement.lockCustomYFraction) }
    // Captions, their dialogue list and the settings panel.
    val showCaptionModal = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val isSearchingCaptions = remember { mutableStateOf(false) }
    val captionSearchMessage = remember { mutableStateOf<String?>(null) }
    val captionSearchQuery = remember { mutableStateOf("") }
    // Starts at season 1 and is handed to searchCaptions along with the query.
    val selectedSubSeason = remember { mutableIntStateOf(1) }
    val searchedSubtitles = remember { mutableStateOf<List<SubtitleTrack>>(emptyList()) }
    val activeCaptionTitle = remember { mutableStateOf<String?>(null) }
    val captionPlayStatus = remember { mutableStateOf(CaptionPlayStatus.OFF) }
    val captionErrorText = remember { mutableStateOf<String?>(null) }
    val downloadingSubtitleId = remember { mutableStateOf<String?>(null) }
    // Subtracted from the position before the cue lookup, so a positive value shows cues later.
    val subSyncMs = remember { mutableLongStateOf(0L) }
    val translationLang = remember { mutableStateOf<String?>(null) }
    // -1 means no cue is showing, either because captions are off or because none covers the
    // position.
    val activeCueIndex = remember { mutableIntStateOf(-1) }
    // Runs once. Until it finishes, captions count as enabled and the audio and quality
    // preferences are empty. The captions flag takes only the first value the preference flow
    // emits.
    LaunchedEffect(Unit) {
        preferredAudioLanguage.value = UserPreferences.getAudioLanguageSync(context)
        preferredQualityHeight.intValue = UserPreferences.getPreferredQualityHeightSync(context)
        isCaptionsEnabled.value = UserPreferences.getCaptionsEnabled(context).first()
    }

    // Episode list and downloads.
    val tmdbEpisodes = remember { mutableStateOf<List<TmdbEpisodeStill?>>(emptyList()) }
    val downloadedAnimeList = model.downloadManager.downloadedAnime.collectAsState()
    val animeTasks = model.downloadManager.animeTasks.collectAsState()
    // Maps each downloading task to a whole percent. toInt truncates, so progress 0.456 gives 45.
    // It is recomputed only when the task map changes.
    val activeAnimeTasks = remember {
        derivedStateOf {
            animeTasks.value.filterValues { it.status == DownloadStatus.DOWNLOADING }
                .mapValues { (it.value.progress * 100).toInt() }
        }
    }
    // Holds the episode number and optional title of the download sheet; null keeps the sheet
    // closed.
    val showDownloadSheetEpisode = remember { mutableStateOf<Pair<Int, String?>?>(null) }
    val downloadFailedMessage = remember { mutableStateOf<String?>(null) }
    // Runs from 1 to totalEpisodes, so it is empty when no count is known.
    val episodeItems = (1..totalEpisodes).toList()
    // Stills are kept at their episode number, so the list holds a slot for each listed episode.
    val episodeStills = if (tmdbEpisodes.value.size > totalEpisodes) tmdbEpisodes else
        remember(totalEpisodes) { mutableStateOf(List<TmdbEpisodeStill?>(totalEpisodes + 1) { null }) }
    // Rebuilt on each recomposition from the current holders. The episode list below calls it with
    // each row's index.
    val episodeContent = OttEpisodeItemContent(
        episodeItems, anime, context, currentEpisode, episodeStills, downloadedAnimeList,
        model, activeAnimeTasks, showDownloadSheetEpisode
    )

    // Runs again when the anime, its title or the episode count changes. It skips while the title
    // is blank, because the lookup needs a title.
    LaunchedEffect(anime.id, anime.title, totalEpisodes) {
        if (anime.title.isBlank()) return@LaunchedEffect
        val mapped = try {
            TmdbRepository.fetchEpisodesMapped(anime.id, anime.title, season = null, format = anime.format ?: "")
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch, so a restart of this effect ends
            // it instead of storing an empty list.
            throw e
        } catch (_: Exception) {
            emptyMap()
        }
        // Indexes the stills by episode number. Example: totalEpisodes 12 and mapped keys 1 to 13
        // give a list of 14, with index 0 and any unmapped episodes left null.
        tmdbEpisodes.value = List(maxOf(totalEpisodes, mapped.keys.maxOrNull() ?: 0) + 1) { mapped[it] }
    }
    // Keyed on the failures alone, so another task's progress doesn't bring a dismissed one back.
    val failedAnimeTasks = remember {
        // Only failed tasks of this anime count. Tasks of other anime never raise the dialog.
        derivedStateOf { animeTasks.value.values.filter { it.animeId == animeId && it.status == DownloadStatus.FAILED } }
    }
    // Shows the first failure. The task's own error text is used when present, otherwise a generic
    // message with its episode number.
    LaunchedEffect(failedAnimeTasks.value) {
        failedAnimeTasks.value.firstOrNull()?.let {
            downloadFailedMessage.value = it.error ?: "Episode ${it.episode} could not be downloaded."
        }
    }

    // Resolve a stream for the current episode from the chosen server, or play the download.
    LaunchedEffect(currentEpisode.intValue, providerIndex.intValue, retryKey.intValue) {
        // A change of episode, server index or retry counter cancels the previous run and starts
        // this one, which first clears everything left by the last stream.
        val ep = currentEpisode.intValue
        // Null when the index is out of range; resolution then gives no stream unless a download
        // exists.
        val provider = providers.getOrNull(providerIndex.intValue)
        // The last stream stops and rewinds, so its position is never saved as this episode's.
        exoPlayer.value?.run { stop(); seekTo(0L) }
        // Setting this to null disposes the previous stream's listener through the effect keyed on
        // streamUrl.
        streamUrl.value = null
        playbackErrorCode.value = null
        playbackErrorInfo.value = null
        skipIntervals.value = emptyList()
        hasAppliedInitialSeek.value = false
        // While this is true, the loader shows and the error panel stays hidden.
        isResolving.value = true
        // "Play Embed" shows the server's own page in place of a sniffed stream.
        engineMode.value = if (model.isPlayEmbed) PlayerEngineMode.IFRAME_FALLBACK else PlayerEngineMode.NATIVE_EXO
        // Cleared so the keyed WebView of the previous episode is removed until a new embed URL is
        // set.
        embedPageUrl.value = null
        val resolved: Pair<String, Map<String, String>>? = try {
            // A downloaded copy is checked first. When one is found, it plays from its file path
            // with no headers, whatever server is selected.
            val local = model.getDownloadedAnimeEpisode(animeId, ep)
            when {
                local != null -> local.filePath to emptyMap()
                provider == null -> null
                // The resolver's intro and outro become the skip intervals, with missing ones
                // dropped. A non-empty list then stops the AniSkip effect from fetching.
                provider.isDirectStream -> DirectStreamResolver.resolveDirectStream(animeId, ep, provider.id, provider.isDub, anime.title)
                    ?.also { skipIntervals.value = listOfNotNull(it.introSkip, it.outroSkip) }
                    ?.let { it.streamUrl to it.headers }
                else -> {
                    // A failed bridge lookup becomes null, so the ids fall back. malId is the
                    // anime's own id when positive, else the bridge's; tmdbId is the bridge's when
                    // positive, else null.
                    val bridge = try { AniBridgeResolver.resolve(animeId) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
                    val embedUrl = provider.url(
                        anilistId = animeId, episode = ep,
                        slug = AnimeSaltResolver.resolveSlug(null, anime.title, anime.romajiTitle, anime.format, ep, animeId),
                        malId = anime.idMal?.takeIf { it > 0 } ?: bridge?.malId?.takeIf { it > 0 },
                        tmdbId = bridge?.tmdbId?.takeIf { it > 0 }
                    )
                    // Set before the mode check, so the embed overlay has its URL in both modes.
                    embedPageUrl.value = embedUrl
                    // In Play Embed mode there is no ExoPlayer media and no error code. The return
                    // skips the final isResolving reset, so the flag is cleared here.
                    if (engineMode.value == PlayerEngineMode.IFRAME_FALLBACK) {
                        isResolving.value = false
                        return@LaunchedEffect
                    }
                    // Besides giving the URL and headers, the sniffed stream is kept in
                    // sniffedStream, which the listener receives.
                    StreamSniffer.sniff(context, embedUrl, 12000L)?.also { sniffedStream.value = it }?.let { it.streamUrl to it.headers }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The exception's message becomes the error text. The null result then falls into the
            // NO_STREAM branch.
            playbackErrorInfo.value = e.message
            null
        }
        // A null or blank URL both count as no stream. Any earlier error text is kept; otherwise
        // it reads "<server name> returned no stream", or "This server returned no stream" when
        // the provider is null.
        if (resolved == null || resolved.first.isBlank()) {
            playbackErrorCode.value = "NO_STREAM"
            playbackErrorInfo.value = playbackErrorInfo.value ?: "${provider?.name ?: "This server"} returned no stream"
        } else {
            streamUrl.value = resolved.first
            // The stream URL is already set here, so the listener effect attaches to it before the
            // media source is set.
            val player = exoPlayer.value ?: return@LaunchedEffect
            // The resolver's headers are sent as default properties on every HTTP request of this
            // stream.
            val httpFactory = DefaultHttpDataSource.Factory().setDefaultRequestProperties(resolved.second)
            player.setMediaSource(
                DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory))
                    .createMediaSource(MediaItem.Builder().setUri(resolved.first)
                        .setMediaMetadata(MediaMetadata.Builder().setTitle("${anime.title} • Episode $ep").build())
                        .setMimeType(MimeTypes.APPLICATION_M3U8.takeIf { resolved.first.contains(".m3u8", true) }).build())
            )
            // With playWhenReady set right after prepare, playback begins as soon as the player is
            // ready, with no tap needed.
            player.prepare()
            player.playWhenReady = true
            // The notification service titles its notification from the media item, so it starts once one is set.
            try {
                // A failure to start the service is ignored and playback goes on.
                context.startService(Intent(context, PlayerNotificationService::class.java))
            } catch (_: Exception) {
            }
            // Records the episode as started, without a position. The polling loop and the
            // disposer save positions later.
            model.recordHistory(anime, ep)
        }
        isResolving.value = false
    }

    // The listener is rebuilt per stream: it carries the resume point and the failure path.
    DisposableEffect(streamUrl.value) {
        val player = exoPlayer.value
        val url = streamUrl.value
        // With no player or no stream there is nothing to listen to, so an empty disposer is
        // returned.
        if (player == null || url == null) return@DisposableEffect onDispose { }
        // The episode is captured when the effect starts. The next-episode callback moves to ep +
        // 1, and ep < totalEpisodes tells the listener whether a next episode exists.
        val ep = currentEpisode.intValue
        val listener = CinePlayerListener(
            player, model.getSavedPosition(animeId, ep), scope, ep < totalEpisodes,
            { currentEpisode.intValue = ep + 1 },
            isBuffering, isPlaying, durationMs, hasAppliedInitialSeek, resumeToastText, autoPlayNextEnabled,
            context, activeLoadedCues, isCaptionsEnabled, activeCuesText, providers.getOrNull(providerIndex.intValue)?.isDub == true,
            audioTracks, qualityTracks, subtitleTracks, preferredAudioLanguage, preferredQualityHeight, url,
            { playbackErrorCode.value = playbackErrorCode.value ?: "PLAYBACK_FAILED" },
            playbackErrorCode, playbackErrorInfo, engineMode, sniffedStream
        )
        player.addListener(listener)
        // Removing the listener when the stream changes or the screen leaves means no earlier
        // stream's listener remains attached.
        onDispose { player.removeListener(listener) }
    }

    // Position, saved progress and the intro/outro auto-skip.
    LaunchedEffect(Unit) {
        // Counts polls; with a 500 ms delay, 30 polls are about 15 seconds.
        var tick = 0
        // Lives as long as this effect, which is keyed on Unit. An interval is therefore
        // auto-skipped at most once while the screen is open, and seeking back into it plays it.
        val skipped = mutableSetOf<SkipInterval>()
        while (true) {
            delay(500L)
            // The loop ends once exoPlayer holds null.
            val player = exoPlayer.value ?: break
            val pos = player.currentPosition.coerceAtLeast(0L)
            currentPositionMs.longValue = pos
            val cues = activeLoadedCues.value
            if (cues.isNotEmpty()) {
                // Looks up the cue at the position minus the sync offset. Example: position 10,000
                // ms with a sync of 500 ms looks at 9,500 ms. With captions off there is no cue.
                val cue = if (isCaptionsEnabled.value) findCueAt(cues, pos - subSyncMs.longValue) else null
                // indexOf finds the first equal cue; no cue gives -1.
                val index = cue?.let { cues.indexOf(it) } ?: -1
                val lang = translationLang.value
                // Prefetching starts only when the index moves to a real cue while translation is
                // on, so it doesn't run again on every poll.
                if (lang != null && index >= 0 && index != activeCueIndex.intValue) launch { prefetchCuesAhead(index, lang, activeLoadedCues) }
                activeCueIndex.intValue = index
                // Shows the cached translation when there is one, else the original text. With no
                // cue the caption line is cleared.
                activeCuesText.value = cue?.let { c -> lang?.let { TranslationService.getCached(c.text, it) } ?: c.text }
            }
            if (model.isAutoSkipIntroOutro) {
                // Picks the first interval not yet skipped whose half-open range [start, end)
                // contains the position, then seeks to its end.
                skipIntervals.value.firstOrNull { it !in skipped && pos in it.startTimeMs until it.endTimeMs }?.let { interval ->
                    skipped += interval
                    player.seekTo(interval.endTimeMs)
                    // A skipType ending in "ed" is called Outro and "recap" is called Recap; any
                    // other type, such as "op", is called Intro.
                    val label = if (interval.skipType.endsWith("ed")) "Outro" else if (interval.skipType == "recap") "Recap" else "Intro"
                    resumeToastText.value = "Auto-skipped $label ⚡"
                    // Clearing the toast runs in a child coroutine, so the loop keeps polling
                    // meanwhile.
                    launch { clearAutoSkipToast(label, resumeToastText) }
                }
            }
            // Saves the position and duration on every 30th poll, about every 15 s, while playing
            // and past 0. The position is kept even if an episode change happens between saves.
            if (++tick % 30 == 0 && isPlaying.value && pos > 0) {
                model.recordHistory(anime, currentEpisode.intValue, pos, player.duration.coerceAtLeast(0L))
            }
            // "Watching" presence while playing; the service drops updates under 4 s apart.
            if (isPlaying.value) DiscordRpcService.updatePresence(anime.title, currentEpisode.intValue,
                providers.getOrNull(providerIndex.intValue)?.isDub == true, pos, player.duration.coerceAtLeast(0L), true, anime.cover)
        }
    }
    // Keyed on the episode and on whether the duration is known, not on its value, so it doesn't
    // run again on each duration update.
    LaunchedEffect(currentEpisode.intValue, durationMs.longValue > 0L) {
        val malId = anime.idMal ?: return@LaunchedEffect
        // Skips when the duration is still unknown or when the intervals already came from a
        // direct-stream resolve.
        if (durationMs.longValue <= 0L || skipIntervals.value.isNotEmpty()) return@LaunchedEffect
        skipIntervals.value = try {
            // AniSkip receives the episode length in whole seconds; for example, 1,440,500 ms
            // becomes 1440.
            AniSkipRepository.getSkipTimes(malId, currentEpisode.intValue, durationMs.longValue / 1000L)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }
    // Hides the controls 3.5 s after they appear while playing. A tap that bumps
    // controlsTimeoutKey restarts the wait, and pausing cancels it.
    LaunchedEffect(showControls.value, controlsTimeoutKey.intValue, isPlaying.value) {
        if (showControls.value && isPlaying.value) {
            delay(3500L)
            showControls.value = false
        }
    }

    // Picture-in-picture enters on leaving the app while playing; gestures and controls rest in it.
    LaunchedEffect(isPlaying.value) {
        (activity as? ComponentActivity)?.let { MainActivity.updatePipParams(it, isPlaying.value) }
    }
    // isInPip follows the activity's picture-in-picture mode, which hides the controls, lock
    // button and error panel. The listener is removed with the screen.
    DisposableEffect(Unit) {
        val host = activity as? ComponentActivity
        val pipListener = Consumer<PictureInPictureModeChangedInfo> { isInPip.value = it.isInPictureInPictureMode }
        host?.addOnPictureInPictureModeChangedListener(pipListener)
        onDispose { host?.removeOnPictureInPictureModeChangedListener(pipListener) }
    }

    // Landscape and immersive while the player is up; the disposers restore the app around it.
    DisposableEffect(Unit) {
        activity?.let {
            // Landscape that follows the sensor, with the status and navigation bars hidden.
            // PlayerOrientationDisposer's result is this effect's disposer.
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            WindowCompat.getInsetsController(it.window, it.window.decorView).hide(WindowInsetsCompat.Type.systemBars())
        }
        PlayerOrientationDisposer(activity, isScreenExiting)
    }
    DisposableEffect(Unit) {
        // Marks the model as watching for as long as the screen is up. PlayerVmDisposer's result
        // is the disposer.
        model.setActivityMode(CurrentActivityMode.WATCHING_ANIME)
        PlayerVmDisposer(model)
    }
    DisposableEffect(Unit) {
        // The receiver helper's return value is this effect's disposer. It feeds the volume
        // fraction and HUD holders that the gestures share.
        registerVolumeChangeReceiver(context, currentVolumeFraction, showVolumeHud, showBrightnessHud, hudResetTrigger)
    }
    DisposableEffect(Unit) {
        // Publishes the player to ActivePlayerHolder. The disposer receives the last position and
        // duration and records them as history for the episode then playing.
        ActivePlayerHolder.player = exoPlayer.value
        DetachPlayerOnDispose(context, exoPlayer) { pos, dur ->
            model.recordHistory(anime, currentEpisode.intValue, pos, dur)
        }
    }

    // A 16:9 video box with its overlays, then the title and server name. The remaining height
    // goes to one bottom area.
    Column(modifier = Modifier.fillMaxSize().background(ottBg)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(Color.Black)
        ) {
            // The PlayerView gets its player once, in factory. update only reapplies the resize
            // mode that the fit gesture changes.
            AndroidView(
                factory = { PlayerView(it).apply { useController = false; player = exoPlayer.value } },
                update = { it.resizeMode = resizeMode.intValue },
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        playerGestures(
                            context, activity, scope, isInPip, isScreenLocked, showUnlockPrompt, unlockPromptTimerKey,
                            currentPositionMs, isPlaying, isHolding2x, exoPlayer, playbackSpeed, durationMs,
                            swipeSeekDeltaMs, swipeSeekTargetMs, isSwipeSeeking, currentVolumeFraction, showVolumeHud,
                            showBrightnessHud, hudResetTrigger, currentBrightnessFraction, controlsTimeoutKey,
                            doubleTapSide, accumulatedSeekSeconds, doubleTapTriggerKey, resizeMode,
                            fitNotificationText, showControls
                        )
                    }
            )
            // The loader shows while resolving, and while buffering only if no error code is set.
            if (isResolving.value || (isBuffering.value && playbackErrorCode.value == null)) {
                CineLoadingBarRenderer(
                    style = playerCustomization.value.loadingStyle,
                    accentColor = playerCustomization.value.accentColor.color,
                    modifier = Modifier.align(Alignment.Center)
                )
            }
            // The controls need all four conditions: shown, not locked, not in PiP and no error.
            if (showControls.value && !isScreenLocked.value && !isInPip.value && playbackErrorCode.value == null) {
                PlayerControls(
                    title = listOf(anime.title, "Episode ${currentEpisode.intValue}").filter { it.isNotBlank() }.joinToString(" • "),
                    isPlaying = isPlaying.value,
                    positionMs = currentPositionMs.longValue,
                    durationMs = durationMs.longValue,
                    themePack = playerCustomization.value.themePack,
                    seekbarStyle = playerCustomization.value.seekbarStyle,
                    accentColor = playerCustomization.value.accentColor.color,
                    bufferedFrac = (exoPlayer.value?.bufferedPercentage ?: 0) / 100f,
                    onBack = onExit,
                    onCaptions = { showSettings.value = false; showCaptionModal.value = !showCaptionModal.value },
                    onSettings = { showCaptionModal.value = false; showSettings.value = !showSettings.value },
                    onPlayPause = { exoPlayer.value?.let { if (it.isPlaying) it.pause() else it.play() } },
                    onSeekBy = { delta -> exoPlayer.value?.let { it.seekTo((it.currentPosition + delta).coerceAtLeast(0L)) } },
                    onSeekTo = { exoPlayer.value?.seekTo(it) },
                    onPip = {
                        try {
                            // Requests PiP with default parameters. Any exception is ignored and
                            // the player stays as it is.
                            activity?.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
                        } catch (_: Exception) {
                        }
                    }
                )
            }
            if (playbackErrorCode.value == null && !isInPip.value) {
                // Drawn whether or not the controls are showing, so a locked screen can still be
                // unlocked. The drag handler stores the new fractions.
                LockButton(isScreenLocked, lockXFraction.floatValue, lockYFraction.floatValue) {
                    detectLockDrag(model.storage, playerCustomization, lockXFraction, lockYFraction)
                }
            }
            // Drawn in every state; the badge animates itself in and out from isHolding2x.
            SpeedBadge(isHolding2x.value, Modifier.align(Alignment.TopCenter).padding(top = 12.dp))
            (resumeToastText.value ?: activeCuesText.value ?: fitNotificationText.value)?.let {
                // One line at the bottom shows, in order of preference, the resume or skip toast,
                // then the current caption, then the fit message.
                Text(
                    it, color = Color.White, fontSize = 13.sp,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp)
                        .background(Color(0x99000000), RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
            if (playbackErrorCode.value != null && !isResolving.value) {
                // Shown only after resolving ends, so a retry briefly shows the loader instead.
                // Retry bumps retryKey, which reruns the resolve effect for the same episode and
                // server.
                PlayerErrorPanel(
                    message = playbackErrorInfo.value ?: playbackErrorCode.value.orEmpty(),
                    onRetry = { retryKey.intValue++ },
                    onTryAnotherServer = {
                        if (providers.isNotEmpty()) providerIndex.intValue = (providerIndex.intValue + 1) % providers.size
                    },
                    onBack = onExit
                )
            }
            if (engineMode.value == PlayerEngineMode.IFRAME_FALLBACK) embedPageUrl.value?.let { url ->
                val ep = currentEpisode.intValue
                // Moves on only when a next episode exists and auto-play is on. It is built from
                // the episode captured in this composition.
                val next = { if (ep < totalEpisodes && autoPlayNextEnabled.value) currentEpisode.intValue = ep + 1 }
                key(url) {
                    // key(url) gives each embed URL its own WebView. The time callback passes the
                    // remaining time in ms; for example, length 1440 s and time 1430.5 s give
                    // 9500.
                    AndroidView(
                        factory = { EmbedPageView(it, url, WebAppInterface(next, { time, length -> notifyNextEpisodeIfDue(((length - time) * 1000).toLong(), next) })) },
                        modifier = Modifier.fillMaxSize(),
                        // A page left behind (next episode, leaving the player) would go on playing.
                        onRelease = { it.destroy() }
                    )
                }
            }
        }
        // The full title shown here is not shortened by the controls overlay, so it stays visible
        // below the video.
        Text(
            anime.title, color = ottTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp)
        )
        // Shows nothing when the server index is out of range.
        providers.getOrNull(providerIndex.intValue)?.let {
            Text(it.name, color = ottTextSecondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }
        if (showSettings.value) Box(modifier = Modifier.weight(1f)) {
            // Settings take the bottom area first, then captions, then the episode list. Box with
            // weight 1f gives the panel the height left below the title.
            PlayerSettingsPanel(
                qualityTracks.value, audioTracks.value, playerCustomization.value.themePack,
                onQuality = { q ->
                    selectTrack(exoPlayer.value, q.groupIndex, q.trackIndex)
                    preferredQualityHeight.intValue = q.height
                    scope.launch { UserPreferences.savePreferredQuality(context, q.height, q.label) }
                },
                onAudio = { a ->
                    selectTrack(exoPlayer.value, a.groupIndex, a.trackIndex)
                    preferredAudioLanguage.value = a.language
                    scope.launch { UserPreferences.saveAudioLanguage(context, a.language) }
                },
                onThemePack = { pack ->
                    playerCustomization.value = pack.applyTo(playerCustomization.value)
                    model.storage.saveCinePlayerCustomization(playerCustomization.value)
                },
                onClose = { showSettings.value = false }
            )
        } else if (showCaptionModal.value) Box(modifier = Modifier.weight(1f)) {
            // The captions switch saves its choice and clears the caption line when turned off.
            // Translate uses the device language and prefetches from the active cue, which may be
            // -1.
            PlayerCaptionsPanel(
                query = captionSearchQuery.value,
                onQueryChange = { captionSearchQuery.value = it },
                isSearching = isSearchingCaptions.value,
                message = captionSearchMessage.value,
                results = searchedSubtitles.value,
                activeTitle = activeCaptionTitle.value,
                errorText = captionErrorText.value,
                captionsEnabled = isCaptionsEnabled.value,
                translating = translationLang.value != null,
                cues = activeLoadedCues.value,
                activeCueIndex = activeCueIndex.intValue,
                translationLang = translationLang.value,
                positionMs = currentPositionMs.longValue,
                onSearch = {
                    scope.launch {
                        // Runs in the screen's scope, so closing the panel doesn't cancel a search
                        // in progress.
                        searchCaptions(
                            animeId, showCaptionModal, isSearchingCaptions, captionSearchMessage, captionSearchQuery,
                            anime.title, currentEpisode, selectedSubSeason, searchedSubtitles
                        )
                    }
                },
                onPick = { track ->
                    downloadingSubtitleId.value = track.id
                    captionPlayStatus.value = CaptionPlayStatus.DOWNLOADING
                    scope.launch {
                        // Receives the cue, caption-text and sync holders, so the loaded cues and
                        // the caption line change as soon as it writes them.
                        downloadCaption(
                            context, track, activeLoadedCues, isCaptionsEnabled, activeCaptionTitle, captionPlayStatus,
                            captionErrorText, downloadingSubtitleId, currentPositionMs, subSyncMs, activeCuesText
                        )
                    }
                },
                onToggleCaptions = { on ->
                    isCaptionsEnabled.value = on
                    if (!on) activeCuesText.value = null
                    scope.launch { UserPreferences.saveCaptionsEnabled(context, on) }
                },
                onToggleTranslate = { on ->
                    translationLang.value = if (on) Locale.getDefault().language else null
                    if (on) scope.launch { prefetchCuesAhead(activeCueIndex.intValue, Locale.getDefault().language, activeLoadedCues) }
                },
                onSeekTo = { exoPlayer.value?.seekTo(it) },
                onSubSyncChange = { subSyncMs.longValue = it },
                onClose = { showCaptionModal.value = false }
            )
        } else LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.weight(1f)
        ) {
            // Rows are keyed by episode number, so each row keeps its identity when the count
            // grows.
            items(count = episodeItems.size, key = { episodeItems[it] }) { index ->
                with(episodeContent) { invoke(index) }
            }
        }
    }

    // The sheet opens for the episode chosen from a row and starts on the server now playing.
    showDownloadSheetEpisode.value?.let { (epNum, epTitle) ->
        DownloadAnimeOptionsSheet(
            anime = anime,
            episode = epNum,
            episodeTitle = epTitle,
            initialProvider = providers.getOrNull(providerIndex.intValue),
            onDismiss = { showDownloadSheetEpisode.value = null },
            onStartDownload = { provider, quality, audio ->
                model.downloadAnimeEpisode(anime, epNum, provider, epTitle, quality, audio)
            }
        )
    }
    // Both dismissing and the button clear the message. A later change in the failed tasks can
    // show it again.
    downloadFailedMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { downloadFailedMessage.value = null },
            title = PlayerScreenSingletons.lambda1840395691,
            text = { Text(message, color = ottTextSecondary) },
            confirmButton = {
                TextButton(onClick = { downloadFailedMessage.value = null }, content = PlayerScreenSingletons.lambda1416959526)
            },
            containerColor = ottBg
        )
    }
}

/** Plays the given track of the current tracks in place of the automatic choice. */
@androidx.annotation.OptIn(UnstableApi::class)
private fun selectTrack(player: ExoPlayer?, groupIndex: Int, trackIndex: Int) {
    // Does nothing without a player or when groupIndex is outside the current track groups.
    val group = player?.currentTracks?.groups?.getOrNull(groupIndex) ?: return
    // setOverrideForType replaces any override of that track type, so only the chosen track of the
    // group stays forced.
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
        .build()
}

/** The server's page, whose video reports its time and its end to [bridge]. */
private fun EmbedPageView(context: android.content.Context, url: String, bridge: WebAppInterface) = WebView(context).apply {
    // JavaScript is needed both for the page's player and for the listeners injected below. DOM
    // storage is enabled alongside it.
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    // Lets the page's video start without a tap.
    settings.mediaPlaybackRequiresUserGesture = false
    // The page reaches the bridge as window.Android, the name the injected script calls.
    addJavascriptInterface(bridge, "Android")
    webViewClient = object : WebViewClient() {
        // Runs after each page load. The script uses only the first video element in the page's
        // own document and does nothing when there is none.
        override fun onPageFinished(view: WebView, url: String?) {
            view.evaluateJavascript(
                "(function(){var v=document.querySelector('video');if(!v)return;" +
                    "v.addEventListener('timeupdate',function(){Android.onTimeUpdate(v.currentTime,v.duration||0)});" +
                    "v.addEventListener('ended',function(){Android.onNextEpisode()})})()", null
            )
        }
    }
    // Loading starts last, so the client and the bridge are in place before the page runs.
    loadUrl(url)
}

/** Top bar with the back button and title, the centre play/seek buttons and the seek bar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlayerControls(
    title: String,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    themePack: PlayerThemePack,
    seekbarStyle: SeekbarStyle,
    accentColor: Color,
    bufferedFrac: Float,
    onBack: () -> Unit,
    onCaptions: () -> Unit,
    onSettings: () -> Unit,
    onPlayPause: () -> Unit,
    onSeekBy: (Long) -> Unit,
    onSeekTo: (Long) -> Unit,
    onPip: () -> Unit
) {
    // A translucent black layer under the controls dims the whole video while they are shown.
    Box(modifier = Modifier.fillMaxSize().background(Color(0x66000000))) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back sits right of the lock, whose default place (ElementPlacementConfig) is this corner.
            IconButton(onClick = onBack, modifier = Modifier.padding(start = 64.dp), content = PlayerScreenSingletons.lambda717875615)
            Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
            // The captions and settings icons come from the current theme pack.
            IconButton(onClick = onCaptions) { Icon(themePack.subtitleIcon, "Captions", tint = Color.White) }
            IconButton(onClick = onSettings) { Icon(themePack.settingsIcon, "Settings", tint = Color.White) }
            IconButton(onClick = onPip, content = ComposableSingletonsCinePlayerViewKt.lambdaNeg1660903708)
        }
        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Seeks 10 s either way through onSeekBy, which keeps the target at 0 or above.
            IconButton(onClick = { onSeekBy(-10_000L) }) {
                Icon(Icons.Filled.Replay10, "Rewind 10 seconds", tint = Color.White)
            }
            IconButton(onClick = onPlayPause) {
                AnimatedContent(targetState = isPlaying, label = "playPause", content = ComposableSingletonsCinePlayerViewKt.lambda1135780699)
            }
            IconButton(onClick = { onSeekBy(10_000L) }) {
                Icon(Icons.Filled.Forward10, "Forward 10 seconds", tint = Color.White)
            }
        }
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(formatTime(positionMs), color = Color.White, fontSize = 11.sp)
            // The fraction of the episode played. Example: 30,000 ms of 120,000 ms gives 0.25;
            // with no duration it is 0.
            val played = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
            Slider(
                value = played,
                onValueChange = { onSeekTo((it * durationMs).toLong()) },
                modifier = Modifier.weight(1f),
                track = { CineSeekbarRenderer(seekbarStyle, accentColor = accentColor, playedFrac = played, bufferedFrac = bufferedFrac, isScrubbing = false) }
            )
            Text(formatTime(durationMs), color = Color.White, fontSize = 11.sp)
        }
    }
}

/** The "2X Speed" badge while a hold keeps playback at double speed. */
@Composable
private fun SpeedBadge(visible: Boolean, modifier: Modifier) {
    // Receives its modifier from the caller, which places it at the top centre of the video box.
    AnimatedVisibility(visible = visible, modifier = modifier, content = ComposableSingletonsCinePlayerViewKt.lambdaNeg1860421419)
}

/** The lock toggle, placed at its saved fractions of the video box and draggable there. */
@Composable
private fun LockButton(
    isScreenLocked: androidx.compose.runtime.MutableState<Boolean>,
    xFraction: Float,
    yFraction: Float,
    onDrag: suspend androidx.compose.ui.input.pointer.PointerInputScope.() -> Unit
) {
    val boxSize = remember { mutableStateOf(IntSize.Zero) }
    // Fills the video box only so its size can be measured; the offset is computed from that size.
    Box(modifier = Modifier.fillMaxSize().onSizeChanged { boxSize.value = it }) {
        // Placed at the saved fractions of the box. Example: xFraction 0.05 of a 1000 px wide box
        // puts it 50 px from the left. Before the first measure the size is zero, so it starts at
        // the corner.
        IconButton(
            onClick = { isScreenLocked.value = !isScreenLocked.value },
            modifier = Modifier
                .offset { IntOffset((boxSize.value.width * xFraction).toInt(), (boxSize.value.height * yFraction).toInt()) }
                .pointerInput(Unit, onDrag)
        ) {
            // The icon and its description follow the lock state, so a locked screen shows the
            // closed lock with "Unlock controls".
            Icon(
                if (isScreenLocked.value) Icons.Filled.Lock else Icons.Filled.LockOpen,
                if (isScreenLocked.value) "Unlock controls" else "Lock controls",
                tint = Color.White
            )
        }
    }
}

/** Shown when no stream could be played: the reason, then Retry, Try Another Server and Go Back. */
@Composable
private fun PlayerErrorPanel(message: String, onRetry: () -> Unit, onTryAnotherServer: () -> Unit, onBack: () -> Unit) {
    // A nearly opaque black fills the video box, so the error covers any last frame.
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xE6000000)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Long messages are cut to three lines.
        Text(message, color = Color.White, fontSize = 13.sp, maxLines = 3)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onRetry, content = PlayerScreenSingletons.lambda1302939607)
            Button(
                onClick = onTryAnotherServer,
                colors = ButtonDefaults.buttonColors(containerColor = ottAccent),
                content = PlayerScreenSingletons.lambda1569666455
            )
        }
        TextButton(onClick = onBack, content = PlayerScreenSingletons.lambdaNeg1775554704)
    }
}
