/*
 * Downloads every video segment and every audio segment of every audio track of an HLS stream at
 * the same time, one coroutine each on the IO dispatcher. All jobs get the same semaphore, cancel
 * check, key cache, counters, report timestamp and progress callback.
 */
package com.ixnonex.aniverse.data.download

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * All jobs start at once and are then awaited. totalSegments and startTime go unchanged to every
 * job, so progress is reported against one shared total.
 */
private suspend fun CoroutineScope.downloadStreamSegments(
    videoSegments: List<HlsSegment>,
    audioTracks: List<HlsAudioTrackInfo>,
    semaphore: Semaphore,
    isCancelled: () -> Boolean,
    segmentsDir: File,
    isFmp4: Boolean,
    downloader: AnimeStreamDownloader,
    headers: Map<String, String>,
    keysCache: MutableMap<String, ByteArray>,
    videoSegmentFiles: Array<File?>,
    downloadedCount: AtomicInteger,
    totalDownloadedBytes: AtomicLong,
    lastReportTime: Ref.LongRef,
    totalSegments: Int,
    startTime: Long,
    onProgress: (Float, Long, Long, String, Int, Int) -> Unit
): List<Unit> {
    // Video jobs are created first, but they run alongside the audio jobs rather than before them.
    val videoJobs = videoSegments.map { segment ->
        async(Dispatchers.IO) {
            downloadVideoSegment(
                semaphore = semaphore,
                isCancelled = isCancelled,
                segmentsDir = segmentsDir,
                segment = segment,
                isFmp4 = isFmp4,
                downloader = downloader,
                headers = headers,
                keysCache = keysCache,
                videoSegmentFiles = videoSegmentFiles,
                downloadedCount = downloadedCount,
                totalDownloadedBytes = totalDownloadedBytes,
                lastReportTime = lastReportTime,
                totalSegments = totalSegments,
                startTime = startTime,
                onProgress = onProgress
            )
        }
    }

    // flatMap turns the segments of all tracks into one flat list of jobs. Each job carries its
    // track's index.
    val audioJobs = audioTracks.flatMap { track ->
        val audioIndex = track.index
        val mediaInfo = track.mediaInfo
        // Uses "m4s" when the track is fragmented MP4 or has an init segment, and "aac" otherwise.
        // For example, a track with an initSegmentUri but isFragmentedMp4 false still gets "m4s".
        val audioExt = if (mediaInfo.isFragmentedMp4 || mediaInfo.initSegmentUri != null) "m4s" else "aac"
        mediaInfo.segments.map { segment ->
            async(Dispatchers.IO) {
                downloadAudioSegment(
                    semaphore = semaphore,
                    isCancelled = isCancelled,
                    segmentsDir = segmentsDir,
                    audioIndex = audioIndex,
                    segment = segment,
                    ext = audioExt,
                    downloader = downloader,
                    headers = headers,
                    keysCache = keysCache,
                    downloadedCount = downloadedCount,
                    totalDownloadedBytes = totalDownloadedBytes,
                    lastReportTime = lastReportTime,
                    totalSegments = totalSegments,
                    startTime = startTime,
                    onProgress = onProgress
                )
            }
        }
    }

    // Video results are dropped. If any video job throws, awaitAll rethrows before the audio jobs
    // are awaited.
    videoJobs.awaitAll()
    // Returns one Unit per audio segment across all tracks. Two tracks of 100 segments each give
    // 200 entries.
    return audioJobs.awaitAll()
}
