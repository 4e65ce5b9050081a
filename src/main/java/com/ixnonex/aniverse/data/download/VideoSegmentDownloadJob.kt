/*
 * Fetches one HLS video segment into the segments directory as .ts or .m4s. It decrypts the
 * segment when its key is cached, passes TS data through the downloader's cleanTsStream, records
 * the file in the shared slot array, and adds to shared progress. Concurrent jobs are limited by
 * the semaphore and share the counters, the last-report time and the callback. The filled
 * videoSegmentFiles array gives later steps the segment files in index order.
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

internal class VideoSegmentDownloadJob(
    private val semaphore: Semaphore,
    private val isCancelled: () -> Boolean,
    private val segmentsDir: File,
    private val segment: HlsSegment,
    private val isFmp4: Boolean,
    private val downloader: AnimeStreamDownloader,
    private val headers: Map<String, String>,
    private val keysCache: Map<String, ByteArray>,
    private val videoSegmentFiles: Array<File?>,
    private val downloadedCount: AtomicInteger,
    private val totalDownloadedBytes: AtomicLong,
    private val lastReportTime: Ref.LongRef,
    private val totalSegments: Int,
    private val startTime: Long,
    private val onProgress: (overallProgress: Float, currentBytes: Long, estimatedTotalBytes: Long, speed: String, downloadedSegments: Int, totalSegments: Int) -> Unit
) {
    suspend fun run(scope: CoroutineScope) {
        // Acquired before the try so that the finally releases only a held permit. The permit is
        // returned even on cancellation or a failed download.
        semaphore.acquire()
        try {
            // The user cancel flag is checked before coroutine cancellation. Either one stops the
            // job before any disk or network work.
            if (isCancelled()) throw CancellationException("Download cancelled by user")
            scope.ensureActive()
            val paddedIdx = "%05d".format(segment.index)
            val ext = if (isFmp4) "m4s" else "ts"
            val vFile = File(segmentsDir, "video_seg_$paddedIdx.$ext")
            // A non-empty segment file already on disk is reused instead of downloaded again
            if (!vFile.exists() || vFile.length() == 0L) {
                var rawBytes = downloader.downloadSegmentBytesWithRetry(segment, headers, isCancelled)
                val keyUri = segment.keyUri
                if (keyUri != null && keysCache.containsKey(keyUri)) {
                    val key = keysCache[keyUri]!!
                    rawBytes = downloader.decryptAes128(rawBytes, key, segment.keyIv, segment.sequenceNumber)
                }
                // Cleaning happens after decryption and only for TS output. fMP4 bytes are written
                // unchanged.
                val finalBytes = if (!isFmp4) downloader.cleanTsStream(rawBytes) else rawBytes
                // Written under a temporary name first, so an interrupted write never leaves a
                // partial file under the final segment name.
                val tmpFile = File(segmentsDir, "${vFile.name}.part")
                tmpFile.writeBytes(finalBytes)
                if (!tmpFile.renameTo(vFile)) {
                    tmpFile.delete()
                    throw IOException("Could not move segment file into place: ${vFile.name}")
                }
            }
            // The slot is filled whether the file was just written or reused from disk. This needs
            // an array longer than the largest segment index.
            videoSegmentFiles[segment.index] = vFile
            // Reused files count toward downloaded segments and bytes as well, so a resumed
            // download starts its progress from what is already on disk.
            val count = downloadedCount.incrementAndGet()
            val tTotal = totalDownloadedBytes.addAndGet(vFile.length())
            val now = System.currentTimeMillis()
            // Reports closer than 100 ms apart are dropped, except the final segment's, which is
            // always sent.
            if (now - lastReportTime.element > 100 || count == totalSegments) {
                lastReportTime.element = now
                val elapsedSec = (now - startTime) / 1000.0
                // No speed is shown until more than half a second has passed. After that it is
                // total bytes divided by elapsed seconds, such as 30 MB over 10 s giving 3 MB/s.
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
