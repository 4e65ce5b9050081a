/*
 * Downloads a stream into outputDir and returns the finished file. Direct .mp4/.mkv URLs, and
 * playlists that parse to no segments, are fetched whole by downloadDirectFile. Otherwise the HLS
 * playlist is parsed, AES keys and the init segment are fetched first, and downloadSegments
 * fetches the segments with at most four running at once. The video segment files are then joined
 * in playlist order into video.tmp, which is renamed to video.mp4 or video.ts, and an offline m3u8
 * is written. onProgress receives a fraction, two byte counts, a status text and two segment
 * counts.
 */
package com.ixnonex.aniverse.data.download

import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun AnimeStreamDownloader.downloadStreamBody(
    outputDir: File,
    streamUrl: String,
    headers: Map<String, String>,
    isCancelled: () -> Boolean,
    onProgress: (Float, Long, Long, String, Int, Int) -> Unit,
    preferredQuality: String,
    preferredAudio: String
): File {
    if (!outputDir.exists()) outputDir.mkdirs()
    val cleanUrl = streamUrl.trim()
    val isMp4 = cleanUrl.endsWith(".mp4", ignoreCase = true) || cleanUrl.contains(".mp4?", ignoreCase = true) || cleanUrl.endsWith(".mkv", ignoreCase = true)
    
    if (isMp4) {
        val outputFile = File(outputDir, "video.mp4")
        downloadDirectFile(cleanUrl, outputFile, headers, isCancelled, onProgress)
        return outputFile
    }
    
    val playlistInfo = parseHlsPlaylist(cleanUrl, headers, preferredQuality, preferredAudio)
    // No segments in the playlist: fall back to a plain file download
    if (playlistInfo.segments.isEmpty()) {
        val outputFile = File(outputDir, "video.mp4")
        downloadDirectFile(cleanUrl, outputFile, headers, isCancelled, onProgress)
        return outputFile
    }
    
    val segments = playlistInfo.segments
    val audioTracks = playlistInfo.audioTracks
    val totalVideoSegments = segments.size
    var totalAudioSegments = 0
    // Audio segments count toward the total, so 300 video segments plus two audio tracks of 300
    // each give 900 as the progress denominator.
    audioTracks.forEach { totalAudioSegments += it.mediaInfo.segments.size }
    val totalSegments = totalVideoSegments + totalAudioSegments
    
    // Either the fragmented-MP4 flag or an init segment URI switches the output to .mp4 with .m4s
    // segment names; otherwise MPEG-TS is assumed.
    val isFmp4 = playlistInfo.isFragmentedMp4 || playlistInfo.initSegmentUri != null
    val extension = if (isFmp4) "mp4" else "ts"
    val outputFile = File(outputDir, "video.$extension")
    val tempFile = File(outputDir, "video.tmp")
    val segmentsDir = File(outputDir, "segments")
    if (!segmentsDir.exists()) segmentsDir.mkdirs()
    
    // Fetch each distinct AES key once; only 16-byte keys are kept
    val aesKeys = mutableMapOf<String, ByteArray>()
    // Audio segments are scanned too, so a key used only by an audio track is fetched before any
    // segment download starts.
    val allSegmentsToScanForKeys = mutableListOf<HlsSegment>()
    allSegmentsToScanForKeys.addAll(segments)
    audioTracks.forEach { allSegmentsToScanForKeys.addAll(it.mediaInfo.segments) }
    
    allSegmentsToScanForKeys.forEach { segment ->
        val uri = segment.keyUri
        // A null or blank key URI means no key is fetched for that segment.
        if (!uri.isNullOrBlank() && !aesKeys.containsKey(uri)) {
            try {
                val keyBytes = downloadBytes(uri, headers)
                if (keyBytes.size == 16) {
                    aesKeys[uri] = keyBytes
                }
            } catch (e: Exception) {
                Log.w("AnimeDownloader", "Failed to fetch AES key from $uri: ${e.message}")
            }
            // Segments without a key would be saved still encrypted, so the download fails here.
            if (!aesKeys.containsKey(uri)) throw Exception("No valid AES-128 key from $uri")
        }
    }
    
    // The init segment is held in memory and written once at the head of the merged file; a
    // failure to fetch it is logged and rethrown, which ends the whole download.
    var initBytes: ByteArray? = null
    playlistInfo.initSegmentUri?.let { uri ->
        if (uri.isNotBlank()) {
            try {
                initBytes = downloadBytes(uri, headers)
            } catch (e: Exception) {
                Log.w("AnimeDownloader", "Failed to download video init segment: ${e.message}")
                throw e
            }
        }
    }
    
    // The counters are atomic so that concurrent segment tasks can update them.
    val semaphore = Semaphore(4)
    val completedCount = AtomicInteger(0)
    val downloadedBytesTotal = AtomicLong(0L)
    val startTime = System.currentTimeMillis()
    var totalBytesKnown = 0L
    // Slots are indexed by playlist position, so the merge keeps playlist order whichever segment
    // finishes first.
    val segmentFilesVideo = arrayOfNulls<File>(totalVideoSegments)
    
    // coroutineScope returns only after every coroutine launched inside it completes, so the merge
    // below runs after all segment work ends.
    coroutineScope {
        downloadSegments(
            segments = segments,
            audioTracks = audioTracks,
            semaphore = semaphore,
            isCancelled = isCancelled,
            segmentsDir = segmentsDir,
            isFmp4 = isFmp4,
            headers = headers,
            aesKeys = aesKeys,
            segmentFilesVideo = segmentFilesVideo,
            completedCount = completedCount,
            downloadedBytesTotal = downloadedBytesTotal,
            totalBytesKnown = totalBytesKnown,
            totalSegments = totalSegments,
            startTime = startTime,
            onProgress = onProgress
        )
    }
    
    onProgress(0.99f, downloadedBytesTotal.get(), downloadedBytesTotal.get(), "Finalizing...", totalSegments, totalSegments)
    // Concatenate init segment and video segments into the temporary file
    BufferedOutputStream(FileOutputStream(tempFile)).use { out ->
        initBytes?.let { if (it.isNotEmpty()) out.write(it) }
        for (i in 0 until totalVideoSegments) {
            var file = segmentFilesVideo[i]
            // A null slot falls back to the expected name, e.g. index 7 in TS mode gives
            // video_seg_00007.ts. Missing or empty files are skipped without error, so the output
            // just comes out shorter.
            if (file == null) {
                val expectedExt = if (isFmp4) "m4s" else "ts"
                file = File(segmentsDir, String.format("video_seg_%05d.%s", i, expectedExt))
            }
            if (file.exists() && file.length() > 0L) {
                val segData = file.readBytes()
                // TS segments pass through cleanTsStream before writing, while fMP4 fragments are
                // appended unchanged after the init bytes.
                if (!isFmp4) {
                    val cleaned = cleanTsStream(segData)
                    out.write(cleaned)
                } else {
                    out.write(segData)
                }
            }
        }
        out.flush()
    }
    
    // The old output is removed first so the renamed temp file can take its name.
    if (outputFile.exists()) outputFile.delete()
    tempFile.renameTo(outputFile)
    
    generateOfflineM3u8(outputDir, playlistInfo, isFmp4)
    onProgress(1.0f, outputFile.length(), outputFile.length(), "Completed", totalSegments, totalSegments)
    
    return outputFile
}
