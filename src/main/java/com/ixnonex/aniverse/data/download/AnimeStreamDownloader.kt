/*
 * Saves a video stream to a folder for offline playback, either as one MP4 copied straight from
 * the response or as an HLS stream stored segment by segment. For HLS, downloadStream asks
 * parseHlsPlaylist to read the master playlist, pick one video variant and zero or more audio
 * renditions, and turn each chosen media playlist into an HlsMediaInfo through
 * parseHlsMediaPlaylist. Each segment is then fetched with retries, decrypted when an AES-128 key
 * applies, trimmed to whole TS packets where that applies, and written with its track's init
 * segment in front. generateOfflineM3u8 then writes local playlists that name those files.
 * Progress and cancellation go through caller-supplied callbacks that are checked between chunks
 * and segments.
 */
package com.ixnonex.aniverse.data.download

import android.net.Uri
import android.util.Log
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One segment from a media playlist. Both byte-range fields are set only when an EXT-X-BYTERANGE
 * came before the URI, and the key URI and IV hold the AES-128 state in force at that point. index
 * is the position within its own playlist and is used in file names; sequenceNumber adds the
 * EXT-X-MEDIA-SEQUENCE base and is used to derive an IV when none is given.
 */
data class HlsSegment(
    val index: Int,
    val uri: String,
    val durationSec: Double,
    val byteRangeOffset: Long? = null,
    val byteRangeLength: Long? = null,
    val encryptionKeyUri: String? = null,
    val iv: ByteArray? = null,
    val sequenceNumber: Long = 0,
    val isAudio: Boolean = false
)

/**
 * An audio rendition picked from the master playlist, together with its parsed media playlist.
 * index is the position in the selected list, and it names both the track's segment files and its
 * offline playlist.
 */
data class HlsAudioTrackInfo(
    val index: Int,
    val name: String,
    val groupId: String,
    val language: String?,
    val isDefault: Boolean,
    val mediaInfo: HlsMediaInfo
)

/**
 * Result of parsing one media playlist. Only parseHlsMediaPlaylist builds it, so isMaster is
 * always false. Only the video instance returned by parseHlsPlaylist carries audioTracks, attached
 * there with copy.
 */
data class HlsMediaInfo(
    val isMaster: Boolean,
    val masterUri: String,
    val initSegmentUri: String?,
    val isFragmentedMp4: Boolean,
    val segments: List<HlsSegment>,
    val encrypted: Boolean,
    val totalDurationSec: Double,
    val audioTracks: List<HlsAudioTrackInfo> = emptyList()
)

/**
 * One EXT-X-STREAM-INF entry. bandwidth and resolutionHeight are 0 when their attribute is
 * missing, and audioGroupId is null when there is no AUDIO attribute.
 */
private data class VariantEntry(
    val uri: String,
    val bandwidth: Long,
    val resolutionHeight: Int,
    val name: String,
    val audioGroupId: String?
)

/**
 * One EXT-X-MEDIA TYPE=AUDIO entry that has a URI. groupId and name are empty strings when the
 * attribute is absent.
 */
private data class AudioTrackEntry(
    val uri: String,
    val groupId: String,
    val name: String,
    val language: String?,
    val isDefault: Boolean
)

/**
 * Every request goes through this client. By default it follows redirects, with a 25 s connect
 * timeout and a 35 s read timeout.
 */
class AnimeStreamDownloader(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
) {
    companion object {
        private const val TAG = "AnimeDownloader"
        private const val DEFAULT_UA = "Mozilla/5.0 (Linux; Android 13; SM-S901B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Mobile Safari/537.36"
        private const val TS_SYNC_BYTE: Byte = 0x47 // 0x47 is hex for 71
        /**
         * Length of one MPEG-TS packet. cleanTsStream keeps only whole multiples of it, counted
         * from the first sync byte.
         */
        private const val TS_PACKET_SIZE = 188
    }

    /**
     * Runs on the IO dispatcher. It returns the written MP4 file for a direct download and the
     * output folder for HLS. Every progress value it reports is at most 0.95, including the final
     * call.
     */
    suspend fun downloadStream(
        streamUrl: String,
        outputDir: File,
        headers: Map<String, String> = emptyMap(),
        preferredQuality: String? = null,
        preferredAudio: String? = null,
        isCancelled: () -> Boolean = { false },
        onProgress: (
            progress: Float,
            downloadedBytes: Long,
            totalBytes: Long,
            statusText: String,
            downloadedSegments: Int,
            totalSegments: Int
        ) -> Unit
    ): File = withContext(Dispatchers.IO) {
        // The result of mkdirs is ignored; if the folder cannot be made, the later file writes
        // throw instead.
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }

        // The choice depends only on the URL suffix, ignoring case. "clip.MP4" is copied directly,
        // but "clip.mp4?token=x" goes through the playlist parser.
        if (streamUrl.endsWith(".mp4", true)) {
            // Direct MP4 URL download
            val outputFile = File(outputDir, "video.mp4")
            downloadDirectFile(streamUrl, outputFile, headers, isCancelled, onProgress)
            return@withContext outputFile
        }

        // HLS stream
        val mediaInfo = parseHlsPlaylist(streamUrl, headers, preferredQuality, preferredAudio)
        // Only the video segments are checked here; an audio track with no segments just adds
        // nothing to the count.
        if (mediaInfo.segments.isEmpty()) {
            throw Exception("No media segments found in playlist")
        }

        val segmentsDir = File(outputDir, "segments")
        if (!segmentsDir.exists()) {
            segmentsDir.mkdirs()
        }

        // An init segment alone is enough to treat the video as fMP4. parseHlsMediaPlaylist also
        // sets the flag when any segment URI ends in .m4s.
        val isFmp4 = mediaInfo.isFragmentedMp4 || mediaInfo.initSegmentUri != null
        val ext = if (isFmp4) "m4s" else "ts"
        // The count covers video and every audio track, so progress spans the whole job. With 300
        // video and 300 audio segments, finishing the video reports 300 / 600 × 0.95 = 0.475.
        val totalSegments = mediaInfo.segments.size + mediaInfo.audioTracks.sumOf { it.mediaInfo.segments.size }
        var downloadedSegments = 0
        var downloadedBytes = 0L
        // Shared by the video pass and every audio pass, so the reported speed is the average
        // since the download started.
        val startTimeMs = System.currentTimeMillis()

        // The offline playlists carry no EXT-X-MAP, so the init segment is written in front of every segment file
        suspend fun downloadSegments(trackInfo: HlsMediaInfo, segmentPrefix: String, segmentExtension: String) {
            // Fetched once per track with no retry, and any failure here ends the whole download.
            // The same bytes are prepended to every segment file of that track.
            val initBytes = trackInfo.initSegmentUri?.let { downloadBytes(it, headers) }
            for (segment in trackInfo.segments) {
                // Checked before each segment, so cancelling stops at a segment boundary, and
                // files already written stay on disk.
                if (isCancelled()) throw CancellationException("Download cancelled by user")

                // This call handles the Range header, the retries and the AES-128 decryption, so
                // segData is plain media here.
                var segData = downloadSegmentBytesWithRetry(segment, headers, isCancelled)
                // fMP4 data and raw audio are not made of TS packets, so packet realignment runs
                // only for segments saved as .ts and for audio segments whose URI ends in .ts.
                if (segmentExtension == "ts" || (segmentExtension == "aac" && segment.uri.substringBefore("?").endsWith(".ts", ignoreCase = true))) {
                    // "aac" is the extension chosen for non-fMP4 audio, so an audio URI such as
                    // "a/0001.ts?x=1" is still trimmed as TS, because the query is cut off before
                    // the suffix test.
                    segData = cleanTsStream(segData)
                }
                // Names are the prefix, then the index padded to five digits, then the extension,
                // for example video_seg_00042.ts. generateOfflineM3u8 builds the same names with
                // the same format, so the two must change together.
                File(segmentsDir, "$segmentPrefix${String.format("%05d", segment.index)}.${segmentExtension}")
                    .outputStream().use { out ->
                        if (initBytes != null) out.write(initBytes)
                        out.write(segData)
                    }

                // These counters belong to the enclosing call and are captured by this local
                // function, so they keep growing across the video pass and all audio passes.
                downloadedSegments++
                downloadedBytes += segData.size

                val elapsed = System.currentTimeMillis() - startTimeMs
                // Bytes per millisecond times 1000. For example, 5,000,000 bytes in 2,000 ms gives
                // 2,500,000 B/s. It stays 0 when no time has passed, to avoid dividing by zero.
                val speedBps = if (elapsed > 0) (downloadedBytes * 1000L) / elapsed else 0L
                // Extrapolates from the average segment size, using integer division first. For
                // example, 20 MB over 10 segments is 2 MB each, times 600 segments gives an
                // estimate of 1.2 GB. downloadedSegments is at least 1 here, so this never divides
                // by zero.
                val estimatedTotalBytes = downloadedBytes / downloadedSegments * totalSegments

                // Segment progress is scaled to at most 0.95 of the full range.
                onProgress(
                    downloadedSegments.toFloat() / totalSegments.toFloat() * 0.95f,
                    downloadedBytes,
                    estimatedTotalBytes,
                    "Downloading HLS segments: $downloadedSegments / $totalSegments ${formatSpeed(speedBps)}",
                    downloadedSegments,
                    totalSegments
                )
            }
        }

        // Download video segments
        downloadSegments(mediaInfo, "video_seg_", ext)

        // Download separate audio tracks
        for (track in mediaInfo.audioTracks) {
            // Audio is saved as m4s only when its own playlist is fMP4; otherwise it is saved as
            // aac, even when the source segments are TS.
            val trackExt = if (track.mediaInfo.isFragmentedMp4 || track.mediaInfo.initSegmentUri != null) "m4s" else "aac"
            // The track index is part of the prefix, so segments from different tracks never share
            // a file name.
            downloadSegments(track.mediaInfo, "audio_${track.index}_seg_", trackExt)
        }

        // Called only after every segment is on disk. It logs write errors instead of throwing, so
        // the folder is still returned.
        generateOfflineM3u8(outputDir, mediaInfo, isFmp4)

        // The final report sets total equal to downloaded, because the earlier totals were
        // estimates.
        onProgress(0.95f, downloadedBytes, downloadedBytes, "Saved segments to offline folder...", downloadedSegments, totalSegments)
        return@withContext outputDir
    }

    /**
     * Drops the bytes before the first 0x47 and any trailing partial packet. Example: 3 junk bytes
     * followed by 1,000 bytes gives syncIndex 3 and remaining 1,000, so validLength is 5 × 188 =
     * 940 and bytes 3 to 942 are kept. Input shorter than one packet is returned unchanged.
     */
    private fun cleanTsStream(data: ByteArray): ByteArray {
        if (data.size < TS_PACKET_SIZE) return data
        
        var syncIndex = -1
        for (i in data.indices) {
            if (data[i] == TS_SYNC_BYTE) {
                syncIndex = i
                break
            }
        }
        
        // syncIndex stays -1 when no byte equals the sync value, and the data is then kept as it
        // is.
        if (syncIndex == -1 || syncIndex >= data.size) return data
        
        val remaining = data.size - syncIndex
        val validLength = (remaining / TS_PACKET_SIZE) * TS_PACKET_SIZE
        // This is 0 when fewer than 188 bytes follow the sync byte; the original bytes are
        // returned rather than an empty array.
        if (validLength <= 0) return data
        
        // Data that is already aligned is returned without making a copy.
        if (syncIndex == 0 && validLength == data.size) return data
        
        return data.copyOfRange(syncIndex, syncIndex + validLength)
    }

    /**
     * Fetches the playlist, and if any line is EXT-X-STREAM-INF, treats it as a master playlist:
     * it picks a variant and audio renditions, then fetches and parses each chosen media playlist.
     * Any other text is parsed directly as a media playlist with no audio tracks.
     */
    private suspend fun parseHlsPlaylist(
        playlistUrl: String,
        headers: Map<String, String>,
        preferredQuality: String? = null,
        preferredAudio: String? = null
    ): HlsMediaInfo = withContext(Dispatchers.IO) {
        val playlistText = downloadString(playlistUrl, headers)
        // Lines are trimmed and blank lines dropped, so "next line" below means the next non-blank
        // line.
        val lines = playlistText.lines().map { it.trim() }.filter { it.isNotBlank() }
        
        val isMaster = lines.any { it.startsWith("#EXT-X-STREAM-INF") }
        
        if (isMaster) {
            val variants = mutableListOf<VariantEntry>()
            val audioTracks = mutableListOf<AudioTrackEntry>()
            
            for (i in lines.indices) {
                val line = lines[i]
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    // A missing or unparsable BANDWIDTH counts as 0, which puts that variant last
                    // when sorting by bandwidth.
                    val bandwidth = Regex("BANDWIDTH=(\\d+)").find(line)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                    // Takes the height from WIDTHxHEIGHT; for example, RESOLUTION=1920x1080 gives
                    // 1080.
                    val resolutionMatch = Regex("RESOLUTION=\\d+x(\\d+)").find(line)
                    val resolutionHeight = resolutionMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
                    val name = Regex("NAME=\"([^\"]+)\"").find(line)?.groupValues?.get(1) ?: ""
                    val audioGroupId = Regex("AUDIO=\"([^\"]+)\"").find(line)?.groupValues?.get(1)
                    
                    // The variant URI is the line after the tag; the variant is skipped when that
                    // line is another tag or missing.
                    val nextLine = lines.getOrNull(i + 1)
                    if (nextLine != null && !nextLine.startsWith("#")) {
                        variants.add(VariantEntry(
                            uri = resolveUrl(playlistUrl, nextLine),
                            bandwidth = bandwidth,
                            resolutionHeight = resolutionHeight,
                            name = name,
                            audioGroupId = audioGroupId
                        ))
                    }
                } else if (line.startsWith("#EXT-X-MEDIA:TYPE=AUDIO")) {
                    // Renditions without a URI are not recorded, so audio carried inside the video
                    // variant is never listed as a separate track.
                    val uriMatch = Regex("URI=\"([^\"]+)\"").find(line)
                    val uri = uriMatch?.groupValues?.get(1)
                    if (uri != null && uri.isNotBlank()) {
                        audioTracks.add(AudioTrackEntry(
                            uri = resolveUrl(playlistUrl, uri),
                            groupId = Regex("GROUP-ID=\"([^\"]+)\"").find(line)?.groupValues?.get(1) ?: "",
                            name = Regex("NAME=\"([^\"]+)\"").find(line)?.groupValues?.get(1) ?: "",
                            language = Regex("LANGUAGE=\"([^\"]+)\"").find(line)?.groupValues?.get(1),
                            isDefault = Regex("DEFAULT=(YES|NO)").find(line)?.groupValues?.get(1)?.equals("YES", ignoreCase = true) ?: false
                        ))
                    }
                }
            }
            
            // Maps the requested quality to a height: "1080p" gives 1080, "540p" gives 540 through
            // its digits, and "HD" gives null because it has no digits. Null, blank or "Auto" also
            // gives null, which selects by highest bandwidth.
            val letHeight: Int? = if (preferredQuality != null && preferredQuality.isNotBlank() && !preferredQuality.equals("Auto", ignoreCase = true)) {
                if (preferredQuality.contains("1080")) 1080
                else if (preferredQuality.contains("720")) 720
                else if (preferredQuality.contains("480")) 480
                else if (preferredQuality.contains("360")) 360
                else preferredQuality.filter { it.isDigit() }.toIntOrNull()
            } else {
                null
            }
            
            val selectedVariant = if (letHeight != null && variants.isNotEmpty()) {
                // Takes the first variant whose height matches or whose NAME contains the number;
                // otherwise it takes the nearest height. Asking for 480 from 360, 720 and 1080
                // gives distances 120, 240 and 600, so 360 is picked.
                variants.firstOrNull { it.resolutionHeight == letHeight || it.name.contains(letHeight.toString()) }
                    ?: variants.minByOrNull { Math.abs(it.resolutionHeight - letHeight) }
                    ?: variants.maxByOrNull { it.bandwidth }
            } else {
                // With no preference the highest BANDWIDTH wins; the result is null only when no
                // variant had a URI line.
                variants.maxByOrNull { it.bandwidth }
            }
            
            val selectedAudios = mutableListOf<AudioTrackEntry>()
            if (selectedVariant != null && audioTracks.isNotEmpty()) {
                // Uses the renditions of the variant's AUDIO group, or all renditions when the
                // variant names no group or no rendition matches it.
                val variantAudios = (if (selectedVariant.audioGroupId != null) {
                    audioTracks.filter { it.groupId == selectedVariant.audioGroupId }
                } else {
                    audioTracks
                }).takeIf { it.isNotEmpty() } ?: audioTracks
                
                // Every rendition is kept when the preference says MULTI or when the group has
                // more than one rendition. In that case the DUB and SUB preferences below are not
                // consulted.
                val isMulti = preferredAudio?.contains("MULTI", ignoreCase = true) == true || variantAudios.size > 1
                if (isMulti) {
                    selectedAudios.addAll(variantAudios.distinctBy { it.uri })
                } else {
                    // DUB or English matches a name containing Dub or English, or a language
                    // starting with "en"; SUB or Japanese matches Sub, Japanese or "ja", ignoring
                    // case.
                    val preferredAudioTrack = if (preferredAudio?.contains("DUB", ignoreCase = true) == true
                        || preferredAudio?.contains("English", ignoreCase = true) == true)
                        variantAudios.firstOrNull { it.name.contains("Dub", true) || it.name.contains("English", true) || it.language?.startsWith("en", true) == true }
                    else if (preferredAudio?.contains("SUB", ignoreCase = true) == true
                        || preferredAudio?.contains("Japanese", ignoreCase = true) == true)
                        variantAudios.firstOrNull { it.name.contains("Sub", true) || it.name.contains("Japanese", true) || it.language?.startsWith("ja", true) == true }
                    else null
                    
                    // Without a match, it falls back to the DEFAULT=YES rendition, and then to the
                    // first one listed.
                    val selAudio = preferredAudioTrack ?: variantAudios.firstOrNull { it.isDefault } ?: variantAudios.firstOrNull()
                    if (selAudio != null) {
                        selectedAudios.add(selAudio)
                    }
                }
            }
            
            // When no variant could be chosen, the master URL itself is parsed as a media
            // playlist.
            val videoMediaInfo = if (selectedVariant != null) {
                parseHlsMediaPlaylist(selectedVariant.uri, headers)
            } else {
                parseHlsMediaPlaylist(playlistUrl, headers)
            }
            
            val audioTrackInfos = mutableListOf<HlsAudioTrackInfo>()
            for ((index, audioTrack) in selectedAudios.withIndex()) {
                // A rendition with the same URI as the chosen video variant is skipped, so the
                // same playlist is not downloaded twice.
                if (audioTrack.uri != selectedVariant?.uri) {
                    try {
                        val audioMediaInfo = parseHlsMediaPlaylist(audioTrack.uri, headers, isAudio = true)
                        // The first selected track is marked default when no selected track is
                        // marked DEFAULT=YES, so the offline master playlist still has a default.
                        audioTrackInfos.add(
                            HlsAudioTrackInfo(
                                index = index,
                                name = audioTrack.name.ifBlank { "Audio $index" },
                                groupId = audioTrack.groupId.ifBlank { "audio" },
                                language = audioTrack.language,
                                isDefault = audioTrack.isDefault || (index == 0 && !selectedAudios.any { it.isDefault }),
                                mediaInfo = audioMediaInfo
                            )
                        )
                    } catch (e: Exception) {
                        // A failed audio playlist only drops that track. Indexes keep their gaps:
                        // if track 0 fails, the remaining track is still index 1 and its files use
                        // audio_1_.
                        Log.w(TAG, "Failed to parse audio playlist ${audioTrack.uri}: ${e.message}")
                    }
                }
            }
            
            // The audio tracks are attached to the video's parse result, which is the only
            // HlsMediaInfo that carries them.
            videoMediaInfo.copy(audioTracks = audioTrackInfos)
        } else {
            parseHlsMediaPlaylist(playlistUrl, headers)
        }
    }

    /**
     * Reads the lines once, holding the tag state that applies to the next URI line. The duration
     * and the key with its IV carry over until a later tag replaces them, while the byte range is
     * cleared after each segment. A URI line turns the current state into one HlsSegment.
     */
    private suspend fun parseHlsMediaPlaylist(
        playlistUrl: String,
        headers: Map<String, String>,
        isAudio: Boolean = false
    ): HlsMediaInfo = withContext(Dispatchers.IO) {
        val playlistText = downloadString(playlistUrl, headers)
        val lines = playlistText.lines().map { it.trim() }.filter { it.isNotBlank() }
        
        val segments = mutableListOf<HlsSegment>()
        var initSegmentUri: String? = null
        var isFragmentedMp4 = false
        var encrypted = false
        var currentKeyUri: String? = null
        var currentIv: ByteArray? = null
        var totalDuration = 0.0
        
        var currentDuration = 0.0
        var currentByteRangeOffset: Long? = null
        var currentByteRangeLength: Long? = null
        
        // The offset where a byte range written without "@" starts, which is just past the
        // previous range.
        var nextOffset = 0L
        var baseMediaSequence = 0L
        
        for (line in lines) {
            when {
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> {
                    // An unparsable value resets the base to 0; each segment's sequenceNumber is
                    // this base plus its position.
                    baseMediaSequence = line.removePrefix("#EXT-X-MEDIA-SEQUENCE:").trim().toLongOrNull() ?: 0L
                }
                line.startsWith("#EXT-X-MAP:") -> {
                    val uriMatch = Regex("URI=\"([^\"]+)\"").find(line)
                    if (uriMatch != null) {
                        initSegmentUri = resolveUrl(playlistUrl, uriMatch.groupValues[1])
                    }
                    // Any EXT-X-MAP marks the playlist as fMP4, even when no URI could be read
                    // from it.
                    isFragmentedMp4 = true
                }
                line.startsWith("#EXT-X-KEY:") -> {
                    val methodMatch = Regex("METHOD=([A-Z0-9-]+)").find(line)
                    val method = methodMatch?.groupValues?.get(1) ?: "NONE"
                    // AES-128 replaces the key URI and IV. An IV written without "0x" becomes
                    // null, so the IV is later derived from the sequence number. Methods other
                    // than AES-128 and NONE leave the previous key state untouched.
                    if (method == "AES-128") {
                        val uriMatch = Regex("URI=\"([^\"]+)\"").find(line)
                        if (uriMatch != null) {
                            currentKeyUri = resolveUrl(playlistUrl, uriMatch.groupValues[1])
                        }
                        val ivMatch = Regex("IV=0x([0-9a-fA-F]+)").find(line)
                        currentIv = if (ivMatch != null) {
                            // Two hex characters per byte; for example, "0A1B" becomes 0x0A, 0x1B.
                            hexStringToByteArray(ivMatch.groupValues[1])
                        } else {
                            null
                        }
                    } else if (method == "NONE") {
                        currentKeyUri = null
                        currentIv = null
                    }
                    // Set for every EXT-X-KEY line, whatever its METHOD.
                    encrypted = true
                }
                line.startsWith("#EXTINF:") -> {
                    currentDuration = line.removePrefix("#EXTINF:")
                        .substringBefore(",")
                        .trim()
                        .toDoubleOrNull() ?: 0.0
                    // Sums every EXTINF value; for example, three lines of 6.006 give 18.018.
                    totalDuration += currentDuration
                }
                // "1000@500" gives length 1000 at offset 500, so the next range starts at 1500. A
                // following "800" then gives offset 1500 with length 800, and the next start moves
                // to 2300.
                line.startsWith("#EXT-X-BYTERANGE:") -> {
                    val range = line.removePrefix("#EXT-X-BYTERANGE:").trim()
                    if (range.contains("@")) {
                        currentByteRangeLength = range.substringBefore("@").toLongOrNull()
                        currentByteRangeOffset = range.substringAfter("@").toLongOrNull()
                        if (currentByteRangeLength != null && currentByteRangeOffset != null) {
                            nextOffset = currentByteRangeOffset + currentByteRangeLength
                        }
                    } else {
                        currentByteRangeLength = range.toLongOrNull()
                        currentByteRangeOffset = nextOffset
                        if (currentByteRangeLength != null) {
                            nextOffset += currentByteRangeLength
                        }
                    }
                }
                // Other tags, and comment lines, are ignored.
                line.startsWith("#") -> {
                }
                else -> {
                    if (line.isNotBlank() && !line.startsWith("#")) {
                        val uri = resolveUrl(playlistUrl, line)
                        // A .m4s URI marks the playlist as fMP4 even without EXT-X-MAP, with or
                        // without a query string.
                        if (uri.endsWith(".m4s", ignoreCase = true) || uri.contains(".m4s?", ignoreCase = true)) {
                            isFragmentedMp4 = true
                        }
                        
                        segments.add(
                            HlsSegment(
                                index = segments.size,
                                uri = uri,
                                durationSec = currentDuration,
                                byteRangeOffset = currentByteRangeOffset,
                                byteRangeLength = currentByteRangeLength,
                                encryptionKeyUri = currentKeyUri,
                                iv = currentIv,
                                sequenceNumber = baseMediaSequence + segments.size,
                                isAudio = isAudio
                            )
                        )
                        
                        // Only the byte range is cleared here; the duration and the key state
                        // still apply to the next segment.
                        currentByteRangeOffset = null
                        currentByteRangeLength = null
                    }
                }
            }
        }
        
        return@withContext HlsMediaInfo(
            isMaster = false,
            masterUri = playlistUrl,
            initSegmentUri = initSegmentUri,
            isFragmentedMp4 = isFragmentedMp4,
            segments = segments,
            encrypted = encrypted,
            totalDurationSec = totalDuration
        )
    }

    /**
     * Builds an inclusive Range header when the segment has a byte range: offset 500 with length
     * 1000 gives bytes=500-1499. Then it tries up to maxRetries times, waiting 2 s after the first
     * failure and 4 s after the second, and rethrows the last error. Cancellation is rethrown at
     * once, without a retry.
     */
    private suspend fun downloadSegmentBytesWithRetry(
        segment: HlsSegment,
        headers: Map<String, String>,
        isCancelled: () -> Boolean,
        maxRetries: Int = 3
    ): ByteArray = withContext(Dispatchers.IO) {
        val mergedHeaders = mutableMapOf<String, String>()
        mergedHeaders.putAll(headers)
        if (segment.byteRangeOffset != null && segment.byteRangeLength != null) {
            val rangeStart = segment.byteRangeOffset
            val rangeEnd = rangeStart + segment.byteRangeLength - 1
            mergedHeaders["Range"] = "bytes=$rangeStart-$rangeEnd"
        }
        
        for (attempt in 1..maxRetries) {
            try {
                if (isCancelled()) throw CancellationException("Download cancelled by user")
                
                var segData = downloadBytes(segment.uri, mergedHeaders)
                
                if (segment.encryptionKeyUri != null) {
                    // The key is fetched with the caller's headers only, without the Range header,
                    // on every attempt for every segment.
                    val keyBytes = downloadBytes(segment.encryptionKeyUri, headers)
                    // An AES-128 key must be exactly 16 bytes; any other length counts as a failed
                    // attempt and is retried.
                    if (keyBytes.size != 16) {
                        Log.e(TAG, "Invalid AES key length: ${keyBytes.size}, expected 16")
                        throw Exception("Invalid AES key length: ${keyBytes.size}, expected 16")
                    } else {
                        segData = decryptAes128(segData, keyBytes, segment.iv, segment.sequenceNumber)
                    }
                }
                
                return@withContext segData
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Attempt $attempt failed downloading segment ${segment.uri}: ${e.message}")
                if (attempt == maxRetries) throw e
                delay(2000L * attempt)
            }
        }
        // Reached only when maxRetries is below 1, because every pass of the loop either returns
        // or throws.
        throw Exception("Failed to download segment after $maxRetries attempts")
    }

    /**
     * Streams the body straight to the file in 256 KiB reads, so the whole file is never held in
     * memory. When the content length is unknown, progress stays at 0.95 and the reported total
     * chunk count is 0. The "segment" counts are 256 KiB chunks, so 10 MiB reports 40.
     */
    private suspend fun downloadDirectFile(
        url: String,
        destFile: File,
        headers: Map<String, String>,
        isCancelled: () -> Boolean,
        onProgress: (
            progress: Float,
            downloadedBytes: Long,
            totalBytes: Long,
            statusText: String,
            downloadedSegments: Int,
            totalSegments: Int
        ) -> Unit
    ) = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).apply { headers.forEach { (k, v) -> addHeader(k, v) } }.build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("Failed to download MP4 file $url: HTTP ${resp.code}")
            val body = resp.body ?: throw Exception("Empty response for $url")
            
            val totalBytes = body.contentLength()
            var downloadedBytes = 0L
            val startTimeMs = System.currentTimeMillis()
            
            destFile.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(256 * 1024)
                    var bytesRead: Int
                    
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        // Checked after each read, before writing; on cancel, the partly written
                        // file stays on disk.
                        if (isCancelled()) throw CancellationException("Download cancelled by user")
                        
                        out.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        
                        val elapsed = System.currentTimeMillis() - startTimeMs
                        val speedBps = if (elapsed > 0) (downloadedBytes * 1000L) / elapsed else 0L
                        val progress = if (totalBytes > 0) (downloadedBytes.toFloat() / totalBytes.toFloat()) else 0.95f
                        
                        onProgress(
                            progress.coerceAtMost(0.95f),
                            downloadedBytes,
                            totalBytes,
                            "Downloading: ${formatSpeed(speedBps)}",
                            (downloadedBytes / (256 * 1024)).toInt(),
                            if (totalBytes > 0) (totalBytes / (256 * 1024)).toInt() else 0
                        )
                    }
                }
            }
        }
    }

    /**
     * Uses AES-128 in CBC mode with PKCS5 padding. It takes the playlist IV when there is one;
     * otherwise it builds the IV from the segment's sequence number.
     */
    private fun decryptAes128(encryptedData: ByteArray, key: ByteArray, iv: ByteArray?, sequenceNumber: Long): ByteArray {
        val finalIv = iv ?: ByteBufferSequenceToIv(sequenceNumber)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val secretKeySpec = SecretKeySpec(key, "AES")
        val ivParameterSpec = IvParameterSpec(finalIv)
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
        return cipher.doFinal(encryptedData)
    }

    /**
     * Writes the sequence number big-endian into the last 8 bytes and leaves the first 8 as zero.
     * For example, 258 (0x0102) gives iv[14] = 0x01 and iv[15] = 0x02.
     */
    private fun ByteBufferSequenceToIv(seq: Long): ByteArray {
        val iv = ByteArray(16)
        var s = seq
        for (i in 15 downTo 8) {
            iv[i] = (s and 0xFF).toByte()
            s = s shr 8
        }
        return iv
    }

    /**
     * Reads pairs of hex characters, high nibble first.
     */
    private fun hexStringToByteArray(s: String): ByteArray {
        val len = s.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    /**
     * Any status other than 2xx throws, with the URL and the status code in the message; the whole
     * body is read into one String.
     */
    private suspend fun downloadString(url: String, headers: Map<String, String>): String = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).apply {
            headers.forEach { (key, value) -> addHeader(key, value) }
        }.build()
        client.newCall(req).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception("Failed to download string $url: HTTP ${response.code}")
            }
            response.body?.string() ?: throw Exception("Empty response from $url")
        }
    }

    /**
     * Same rules as downloadString, but the body is read fully into memory as bytes.
     */
    private suspend fun downloadBytes(url: String, headers: Map<String, String>): ByteArray = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).apply {
            headers.forEach { (key, value) -> addHeader(key, value) }
        }.build()
        client.newCall(req).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception("Failed to download bytes $url: HTTP ${response.code}")
            }
            response.body?.bytes() ?: throw Exception("Empty response bytes from $url")
        }
    }

    private fun resolveUrl(baseUrl: String, relativeUrl: String): String {
        if (relativeUrl.startsWith("http://") || relativeUrl.startsWith("https://")) {
            return relativeUrl
        }
        
        return try {
            URI(baseUrl).resolve(relativeUrl).toString()
        } catch (e: Exception) {
            // A root-relative path keeps the scheme, the host and any explicit port of the base,
            // then appends the path.
            if (relativeUrl.startsWith("/")) {
                val parsedBase = try { Uri.parse(baseUrl) } catch (e: Exception) { null }
                if (parsedBase != null && !parsedBase.scheme.isNullOrBlank() && !parsedBase.host.isNullOrBlank()) {
                    val port = if (parsedBase.port != -1) ":${parsedBase.port}" else ""
                    "${parsedBase.scheme}://${parsedBase.host}${port}$relativeUrl"
                } else {
                    // When Uri parsing gives no scheme or no host, everything before the first
                    // slash after "://" is kept as the origin.
                    val protocolEnd = baseUrl.indexOf("://")
                    val domainEnd = if (protocolEnd != -1) {
                        val slashAfterDomain = baseUrl.indexOf("/", protocolEnd + 3)
                        if (slashAfterDomain != -1) baseUrl.substring(0, slashAfterDomain) else baseUrl
                    } else {
                        baseUrl
                    }
                    "$domainEnd$relativeUrl"
                }
            } else {
                // A plain relative path replaces everything after the last slash of the base.
                val lastSlash = baseUrl.lastIndexOf('/')
                if (lastSlash != -1) {
                    baseUrl.substring(0, lastSlash + 1) + relativeUrl
                } else {
                    "$baseUrl/$relativeUrl"
                }
            }
        }
    }

    /**
     * With audio tracks, it writes video_playlist.m3u8, one audio_playlist_N.m3u8 per track, and a
     * playlist.m3u8 linking them. Without audio tracks, it writes a single playlist.m3u8 of video
     * segments. Segment paths are relative to outputDir, and TARGETDURATION and BANDWIDTH are
     * fixed values rather than measured ones.
     */
    private fun generateOfflineM3u8(outputDir: File, mediaInfo: HlsMediaInfo, isFmp4: Boolean) {
        try {
            val audioTracks = mediaInfo.audioTracks
            val ext = if (isFmp4) "m4s" else "ts"

            if (audioTracks.isNotEmpty()) {
                // Generate video_playlist.m3u8
                val videoPlaylistFile = File(outputDir, "video_playlist.m3u8")
                val videoPlaylistContent = buildString {
                    append("#EXTM3U\n")
                    append("#EXT-X-VERSION:3\n")
                    append("#EXT-X-TARGETDURATION:15\n")
                    append("#EXT-X-MEDIA-SEQUENCE:0\n")
                    append("#EXT-X-PLAYLIST-TYPE:VOD\n")
                    for (segment in mediaInfo.segments) {
                        append("#EXTINF:${segment.durationSec},\n")
                        append("segments/video_seg_${String.format("%05d", segment.index)}.${ext}\n")
                    }
                    append("#EXT-X-ENDLIST\n")
                }
                videoPlaylistFile.writeText(videoPlaylistContent)

                // Generate separate audio_playlist_N.m3u8 for each track
                for (track in audioTracks) {
                    // Must pick the same extension as the download loop, or the playlist would
                    // name files that do not exist.
                    val trackExt = if (track.mediaInfo.isFragmentedMp4 || track.mediaInfo.initSegmentUri != null) "m4s" else "aac"

                    val audioPlaylistFile = File(outputDir, "audio_playlist_${track.index}.m3u8")
                    val audioPlaylistContent = buildString {
                        append("#EXTM3U\n")
                        append("#EXT-X-VERSION:3\n")
                        append("#EXT-X-TARGETDURATION:15\n")
                        append("#EXT-X-MEDIA-SEQUENCE:0\n")
                        append("#EXT-X-PLAYLIST-TYPE:VOD\n")
                        for (segment in track.mediaInfo.segments) {
                            append("#EXTINF:${segment.durationSec},\n")
                            append("segments/audio_${track.index}_seg_${String.format("%05d", segment.index)}.${trackExt}\n")
                        }
                        append("#EXT-X-ENDLIST\n")
                    }
                    audioPlaylistFile.writeText(audioPlaylistContent)
                }

                // Generate playlist.m3u8 (main playlist with video and audio)
                val playlistFile = File(outputDir, "playlist.m3u8")
                val playlistContent = buildString {
                    append("#EXTM3U\n")
                    append("#EXT-X-VERSION:3\n")
                    for (track in audioTracks) {
                        val defaultStr = if (track.isDefault) "YES" else "NO"
                        val langStr = if (!track.language.isNullOrBlank()) "LANGUAGE=\"${track.language}\"," else ""
                        // Quotes are removed from the name so the quoted attribute stays
                        // well-formed. Every track uses group "audio", which the stream entry
                        // below refers to.
                        append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"${track.name.replace("\"", "")}\",DEFAULT=${defaultStr},AUTOSELECT=YES,${langStr}URI=\"audio_playlist_${track.index}.m3u8\"\n")
                    }
                    append("#EXT-X-STREAM-INF:BANDWIDTH=3000000,AUDIO=\"audio\"\n")
                    append("video_playlist.m3u8\n")
                }
                playlistFile.writeText(playlistContent)
                // Returning here keeps the fallback below from overwriting playlist.m3u8.
                return
            }

            // Single playlist without separate audio tracks
            val fallbackPlaylistFile = File(outputDir, "playlist.m3u8")
            fallbackPlaylistFile.writeText(buildString {
                append("#EXTM3U\n")
                append("#EXT-X-VERSION:3\n")
                append("#EXT-X-TARGETDURATION:15\n")
                append("#EXT-X-MEDIA-SEQUENCE:0\n")
                append("#EXT-X-PLAYLIST-TYPE:VOD\n")
                for (segment in mediaInfo.segments) {
                    append("#EXTINF:${segment.durationSec},\n")
                    append("segments/video_seg_${String.format("%05d", segment.index)}.${ext}\n")
                }
                append("#EXT-X-ENDLIST\n")
            })
        } catch (e: Exception) {
            // Write errors are only logged, so the caller still gets the folder even if a playlist
            // is missing or incomplete.
            Log.w(TAG, "Failed to write offline playlist.m3u8: ${e.message}")
        }
    }

    /**
     * Uses 1024-based units; for example, 512,000 B/s shows as 500.0 KB/s and 3,145,728 B/s as 3.0
     * MB/s. A speed of 0 or less gives an empty string. String.format uses the default locale, so
     * the decimal mark may be a comma.
     */
    private fun formatSpeed(bytesPerSec: Long): String {
        if (bytesPerSec <= 0) return ""
        val kbps = bytesPerSec / 1024.0
        if (kbps < 1024.0) {
            return "${String.format("%.1f", kbps)} KB/s"
        }
        val mbps = kbps / 1024.0
        return "${String.format("%.1f", mbps)} MB/s"
    }
}
