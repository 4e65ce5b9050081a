/*
 * Fetches one HLS audio segment for one audio track into the segments directory, decrypting it
 * when its key is cached, then adds it to the shared progress. Many jobs run side by side. The
 * semaphore limits how many run at once. The atomic counters, the shared last-report time and the
 * callback are common to all of them, so progress reflects every track and segment together.
 */
package com.ixnonex.aniverse.data.download

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore

internal class AudioSegmentDownloadJob(
    private val semaphore: Semaphore,
    private val isCancelled: () -> Boolean,
    private val segmentsDir: File,
    private val trackIdx: Int,
    private val segment: HlsSegment,
    private val audioExt: String,
    private val downloader: AnimeStreamDownloader,
    private val headers: Map<String, String>,
    private val keysCache: Map<String, ByteArray>,
    private val downloadedCount: AtomicInteger,
    private val totalDownloadedBytes: AtomicLong,
    private val lastReportTime: Ref.LongRef,
    private val totalSegments: Int,
    private val startTime: Long,
    private val onProgress: (overallProgress: Float, currentBytes: Long, estimatedTotalBytes: Long, speed: String, downloadedSegments: Int, totalSegments: Int) -> Unit
) {
    suspend fun run(scope: CoroutineScope) {
        // The permit is taken before the try, so the finally releases only a permit that was
        // actually acquired. Every exit gives it back, including cancellation and download or
        // rename failures.
        semaphore.acquire()
        try {
            if (isCancelled()) throw CancellationException("Download cancelled by user")
            scope.ensureActive()
            // The index is zero-padded to five digits, so 7 becomes 00007 and names sort in index
            // order below 100000.
            val paddedIdx = "%05d".format(segment.index)
            val aFile = File(segmentsDir, "audio_${trackIdx}_seg_$paddedIdx.$audioExt")
            // A non-empty segment file already on disk is reused instead of downloaded again
            if (!aFile.exists() || aFile.length() == 0L) {
                var rawBytes = downloader.downloadSegmentBytesWithRetry(segment, headers, isCancelled)
                val keyUri = segment.keyUri
                // Decryption runs only if the key was already loaded into keysCache. A segment
                // with no key URI, or whose key is missing from the cache, is stored exactly as
                // downloaded.
                if (keyUri != null && keysCache.containsKey(keyUri)) {
                    val key = keysCache[keyUri]!!
                    rawBytes = downloader.decryptAes128(rawBytes, key, segment.keyIv, segment.sequenceNumber)
                }
                // Written under a temporary name first, so an interrupted write never leaves a
                // partial file under the final segment name.
                val tmpFile = File(segmentsDir, "${aFile.name}.part")
                tmpFile.writeBytes(rawBytes)
                if (!tmpFile.renameTo(aFile)) {
                    tmpFile.delete()
                    throw IOException("Could not move segment file into place: ${aFile.name}")
                }
            }
            // Counts and bytes come from the file on disk, so reused segments also advance
            // progress.
            val count = downloadedCount.incrementAndGet()
            val tTotal = totalDownloadedBytes.addAndGet(aFile.length())
            val now = System.currentTimeMillis()
            // A report is skipped if one was sent less than 100 ms ago, except for the last
            // segment. With 40 segments, 10 done and 20 MB so far, the estimated total is 20 * 40
            // / 10 = 80 MB.
            if (now - lastReportTime.element > 100 || count == totalSegments) {
                lastReportTime.element = now
                val elapsedSec = (now - startTime) / 1000.0
                // Speed reads as zero during the first half second, which avoids huge rates from
                // tiny elapsed times.
                val speedBps = if (elapsedSec > 0.5) (tTotal / elapsedSec).toLong() else 0L
                onProgress(
                    (count.toFloat() / totalSegments).coerceIn(0f, 0.98f),
                    tTotal,
                    (tTotal * totalSegments) / maxOf(count, 1),
                    downloader.formatSpeed(speedBps),
                    count,
                    totalSegments
                )
            }
        } finally {
            semaphore.release()
        }
    }
}
