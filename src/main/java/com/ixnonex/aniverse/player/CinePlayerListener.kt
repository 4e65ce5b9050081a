/*
 * Turns ExoPlayer callbacks into Compose state for the player screen: buffering and playing flags,
 * duration, caption text, audio and quality track lists, and error details. On the first ready
 * state it can seek to a resume position and show a toast. Each track change rebuilds the track
 * lists and may push a track-selection override back to the player, which in turn causes another
 * track change. A playback error either switches engineMode to the iframe fallback or calls
 * onPlaybackFailed, never both.
 */
package com.ixnonex.aniverse.player

import android.content.Context
import android.util.Log
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.ixnonex.aniverse.MainActivity
import com.ixnonex.aniverse.data.SubtitleCue
import com.ixnonex.aniverse.data.discord.DiscordRpcService
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Player state listener.
 */
internal class CinePlayerListener(
    private val player: ExoPlayer,
    private val initialTimeMs: Long,
    private val scope: CoroutineScope,
    private val hasNextEpisode: Boolean,
    private val onNextEpisode: () -> Unit,
    private val isBuffering: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val durationMs: MutableLongState,
    private val hasAppliedInitialSeek: MutableState<Boolean>,
    private val resumeToastText: MutableState<String?>,
    private val autoPlayNextEnabled: MutableState<Boolean>,
    private val context: Context,
    private val activeLoadedCues: MutableState<List<SubtitleCue>>,
    private val isCaptionsEnabled: MutableState<Boolean>,
    private val activeCuesText: MutableState<String?>,
    private val isDub: Boolean,
    private val audioTracks: MutableState<List<AudioTrackInfo>>,
    private val qualityTracks: MutableState<List<QualityTrackInfo>>,
    private val subtitleTracks: MutableState<List<SubtitleTrackInfo>>,
    private val preferredAudioLanguage: MutableState<String>,
    private val preferredQualityHeight: MutableIntState,
    private val streamUrl: String,
    private val onPlaybackFailed: () -> Unit,
    private val playbackErrorCode: MutableState<String?>,
    private val playbackErrorInfo: MutableState<String?>,
    private val engineMode: MutableState<PlayerEngineMode>,
    private val sniffedStream: MutableState<SniffedStream?>
) : Player.Listener {
    /**
     * Buffering and playing flags are refreshed on every state change, before the per-state
     * handling below.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        isBuffering.value = playbackState == Player.STATE_BUFFERING
        isPlaying.value = PlayerPlaybackPlugin.isPlayingOrIntended(player)
        when (playbackState) {
            Player.STATE_READY -> {
                // Duration is only known once ready; a negative value such as C.TIME_UNSET is
                // stored as 0.
                val playerDurationMs = player.duration.takeIf { it > 0L } ?: 0L
                durationMs.longValue = playerDurationMs
                // STATE_READY repeats after every rebuffer, so hasAppliedInitialSeek limits the
                // resume seek to once; resume points of 2 seconds or less are ignored.
                if (!hasAppliedInitialSeek.value && initialTimeMs > 2000L) {
                    PlayerPlaybackPlugin.seekTo(player, initialTimeMs)
                    hasAppliedInitialSeek.value = true
                    // Example: 3,725,000 ms gives hrs 1, mins 62 % 60 = 2 and secs 3725 % 60 = 5,
                    // shown as "1:02:05"; 125,000 ms has no hours and shows as "2:05".
                    val mins = (initialTimeMs / 60000) % 60
                    val secs = (initialTimeMs / 1000) % 60
                    val hrs = initialTimeMs / 3600000
                    val formattedTime = if (hrs > 0) {
                        String.format(Locale.US, "%d:%02d:%02d", hrs, mins, secs)
                    } else {
                        String.format(Locale.US, "%d:%02d", mins, secs)
                    }
                    resumeToastText.value = "Resumed from $formattedTime"
                    // Hiding runs in the coroutine scope, so this callback returns at once.
                    scope.launch { hideResumeToastLater(resumeToastText) }
                }
            }
            Player.STATE_ENDED -> {
                // Set after the generic update above so the ended state reads as stopped; the next
                // episode only starts when one exists and autoplay is on.
                isPlaying.value = false
                if (hasNextEpisode && autoPlayNextEnabled.value) {
                    onNextEpisode()
                }
            }
            else -> {}
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        isPlaying.value = PlayerPlaybackPlugin.isPlayingOrIntended(player)
    }

    /**
     * Whenever playback stops, including buffering stalls and the end of the media, the Discord
     * presence is paused.
     */
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = PlayerPlaybackPlugin.isPlayingOrIntended(player)
        if (!playing) {
            DiscordRpcService.pausePresence()
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // A 0x0 size is reported while the video size is unknown, so it is skipped rather than
        // passed as an aspect ratio; a context that is not a ComponentActivity also skips the PiP
        // update.
        if (videoSize.width > 0 && videoSize.height > 0) {
            val activity = context as? ComponentActivity
            activity?.let {
                MainActivity.updatePipParams(it, PlayerPlaybackPlugin.isPlayingOrIntended(player), Rational(videoSize.width, videoSize.height))
            }
        }
    }

    override fun onCues(cueGroup: CueGroup) {
        // Only fall back to native player-rendered cues if there are no external SRT cues loaded
        if (activeLoadedCues.value.isEmpty() && isCaptionsEnabled.value) {
            // Cues are joined one per line and trimmed, and an all-blank result clears the text to
            // null. While external cues are loaded or captions are off, activeCuesText is left
            // untouched here.
            val text = cueGroup.cues.mapNotNull { it.text?.toString() }.joinToString("\n").trim()
            activeCuesText.value = text.ifBlank { null }
        }
    }

    /**
     * Rebuilds the audio and quality lists from scratch on each call, recording each track's group
     * and track index so an override can address it later, then applies the preferred audio and
     * quality choices.
     */
    override fun onTracksChanged(tracks: Tracks) {
        val extractedAudioTracks = mutableListOf<AudioTrackInfo>()
        val extractedQualityTracks = mutableListOf<QualityTrackInfo>()
        
        for (groupIndex in tracks.groups.indices) {
            val group = tracks.groups[groupIndex]
            when (group.type) {
                C.TRACK_TYPE_AUDIO -> {
                    for (trackIndex in 0 until group.length) {
                        val format = group.getTrackFormat(trackIndex)
                        // Tracks with no language are tagged "und"; the label gets the list size
                        // before the add, so audio tracks are numbered from 0.
                        val lang = format.language ?: "und"
                        val label = formatAudioTrackLabel(format, extractedAudioTracks.size)
                        extractedAudioTracks.add(AudioTrackInfo(groupIndex, trackIndex, label, lang, group.isTrackSelected(trackIndex)))
                    }
                }
                C.TRACK_TYPE_VIDEO -> {
                    for (trackIndex in 0 until group.length) {
                        val format = group.getTrackFormat(trackIndex)
                        val h = format.height
                        // Tracks without a positive height get a running label, e.g. a track added
                        // when two quality tracks already exist becomes "Stream 3".
                        val label = if (h > 0) "${h}p" else "Stream ${extractedQualityTracks.size + 1}"
                        extractedQualityTracks.add(QualityTrackInfo(groupIndex, trackIndex, h, format.bitrate, label, group.isTrackSelected(trackIndex)))
                    }
                }
            }
        }

        audioTracks.value = extractedAudioTracks
        // Sorted highest first for display; heights of 0 or less end up last.
        qualityTracks.value = extractedQualityTracks.sortedByDescending { it.height }
        
        // Subtitle tracks are not taken from the player
        subtitleTracks.value = emptyList()

        // Logic to handle automatic preferred audio track lock in
        if (extractedAudioTracks.isNotEmpty()) {
            // Dub mode tries an English or dub match, then the preferred language. Sub mode tries
            // only the preferred language when one is set, and Japanese or native labels
            // otherwise. Matching uses language codes and label substrings, and the first match in
            // track order wins; no match leaves the audio selection alone.
            val targetTrack = if (isDub) {
                // Try to find English Dub
                extractedAudioTracks.find { 
                    it.language.startsWith("en", ignoreCase = true) || 
                    it.label.contains("english", ignoreCase = true) || 
                    it.label.contains("dub", ignoreCase = true) 
                } ?: if (preferredAudioLanguage.value.isNotBlank()) {
                    extractedAudioTracks.find { 
                        it.language.equals(preferredAudioLanguage.value, ignoreCase = true) || 
                        it.label.contains(preferredAudioLanguage.value, ignoreCase = true) 
                    }
                } else null
            } else {
                // Sub mode: preferred language first, otherwise Japanese
                if (preferredAudioLanguage.value.isNotBlank()) {
                    extractedAudioTracks.find { 
                        it.language.equals(preferredAudioLanguage.value, ignoreCase = true) || 
                        it.label.contains(preferredAudioLanguage.value, ignoreCase = true) 
                    }
                } else {
                    extractedAudioTracks.find { 
                        it.language.startsWith("ja", ignoreCase = true) || 
                        it.label.contains("japanese", ignoreCase = true) || 
                        it.label.contains("native", ignoreCase = true) 
                    }
                }
            }
            // The override is only set when it would change the current choice, so the track
            // change it causes finds the target already selected and does not set it again.
            if (targetTrack != null && !targetTrack.isSelected) {
                try {
                    val group = tracks.groups[targetTrack.groupIndex]
                    // setOverrideForType replaces any existing override of the same track type.
                    // Any exception here is swallowed and the current selection stays.
                    player.trackSelectionParameters = player.trackSelectionParameters
                        .buildUpon()
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, targetTrack.trackIndex))
                        .build()
                } catch (e: Exception) {}
            }
        }

        // Lock in preferred quality resolution
        val preferredQuality = preferredQualityHeight.intValue
        if (preferredQuality > 0 && extractedQualityTracks.isNotEmpty()) {
            // Exact height first, otherwise the tallest track not above the preference. Example:
            // preference 720 with tracks 1080, 480 and 360 picks 480; if every track is taller,
            // nothing is overridden. A preference of 0 or less leaves quality to the player.
            val targetQuality = extractedQualityTracks.find { it.height == preferredQuality }
                ?: extractedQualityTracks.filter { it.height in 1..preferredQuality }.maxByOrNull { it.height }
            if (targetQuality != null && !targetQuality.isSelected) {
                try {
                    val group = tracks.groups[targetQuality.groupIndex]
                    player.trackSelectionParameters = player.trackSelectionParameters
                        .buildUpon()
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, targetQuality.trackIndex))
                        .build()
                } catch (e: Exception) {}
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val errorCode = error.errorCodeName
        val errorValue = error.errorCode
        
        val cause = error.cause
        // InvalidResponseCodeException is a subclass of HttpDataSourceException, so it must be
        // matched first for the HTTP status code to be reported.
        val safeMessage = when (cause) {
            is HttpDataSource.InvalidResponseCodeException -> {
                val code = cause.responseCode
                val detail = cause.message ?: "Forbidden / Access Denied by Server"
                "HTTP $code: $detail"
            }
            is HttpDataSource.HttpDataSourceException -> {
                cause.message ?: "HTTP Data Source Network Issue"
            }
            else -> {
                // Uses the cause message, then the error message, then a fixed text, skipping any
                // that are blank.
                cause?.message?.takeIf { it.isNotBlank() } ?: error.message?.takeIf { it.isNotBlank() } ?: "Playback failed: stream unreachable or format unsupported."
            }
        }
        
        // Code and message are published before the fallback decision, so the UI has the details
        // in either branch.
        playbackErrorCode.value = "$errorCode ($errorValue)"
        playbackErrorInfo.value = safeMessage
        
        Log.e("CinePlayerView", "Player error: $errorCode ($errorValue): $safeMessage", error)

        // Switch from NATIVE_EXO to IFRAME_FALLBACK when a sniffed stream exists whose URL differs from the current stream
        if (engineMode.value == PlayerEngineMode.NATIVE_EXO && sniffedStream.value != null && streamUrl != sniffedStream.value?.streamUrl) {
            // Every other case, whether no sniffed stream, the same URL or an engine other than
            // NATIVE_EXO, goes to onPlaybackFailed in the else branch.
            Log.w("CinePlayerView", "Falling back to IFRAME_FALLBACK due to stream error: $safeMessage")
            engineMode.value = PlayerEngineMode.IFRAME_FALLBACK
        } else {
            // No fallback available; let the parent handle the failure
            onPlaybackFailed()
        }
    }
}
