/*
 * Downloads every page image of one manga chapter into a per-manga folder under the base manga
 * directory, publishing progress into the shared _mangaTasks map under taskKey. It writes manga
 * metadata, fetches each page through downloadFileWithRetry, writes chapter metadata, marks the
 * task COMPLETED and calls refreshDownloadedLists. Any exception, including one from a page
 * download, is caught and marks the task FAILED with its message instead of propagating.
 */
package com.ixnonex.aniverse.data.download

import android.util.Log

import com.ixnonex.aniverse.data.manga.MangaChapter
import com.ixnonex.aniverse.data.manga.MangaRepository

import java.io.File

import org.json.JSONObject

/**
 * Download a manga chapter.
 */
suspend fun DownloadManager.downloadMangaChapterBody(
    cleanCh: String,
    cleanManga: String,
    taskKey: String,
    initialTask: MangaDownloadTask,
    mangaTitle: String,
    mangaPoster: String?,
    chapter: MangaChapter
) {
    try {
        val pages = MangaRepository.getPages(cleanCh)
        if (pages.isEmpty()) throw IllegalStateException("No pages found for chapter")

        val mangaDir = File(getBaseMangaDir(), cleanManga)
        if (!mangaDir.exists()) mangaDir.mkdirs()

        val mangaMetaFile = File(mangaDir, "meta.json")
        val mangaMeta = JSONObject().apply {
            put("title", mangaTitle)
            put("poster", mangaPoster ?: "")
            put("lastDownloadedAt", System.currentTimeMillis())
        }
        // Rewritten on every chapter download, so title, poster and lastDownloadedAt reflect the
        // most recent call.
        mangaMetaFile.writeText(mangaMeta.toString())

        val chapterDir = File(mangaDir, cleanCh)
        if (!chapterDir.exists()) chapterDir.mkdirs()

        var downloaded = 0
        pages.forEachIndexed { index, url ->
            val outFile = File(chapterDir, "page_$index.jpg")
            // A page already on disk with non-zero size is not fetched again, so a repeated
            // chapter download resumes, and skipped pages still count toward progress.
            if (!outFile.exists() || outFile.length() == 0L) {
                downloadFileWithRetry(url, outFile)
            }

            // Progress is the share of pages handled so far, for example 3 of 12 pages gives 0.25.
            downloaded++
            val prog = downloaded.toFloat() / pages.size
            // Each update assigns a new map built from initialTask rather than the previous entry,
            // so only the fields named here change.
            _mangaTasks.value = _mangaTasks.value + (taskKey to initialTask.copy(
                progress = prog,
                downloadedPages = downloaded,
                totalPages = pages.size
            ))
        }

        val chapterMetaFile = File(chapterDir, "meta.json")
        val chapterMeta = JSONObject().apply {
            put("chapterNumber", chapter.number)
            put("chapterTitle", chapter.title ?: "")
            put("pageCount", pages.size)
            put("downloadedAt", System.currentTimeMillis())
        }
        chapterMetaFile.writeText(chapterMeta.toString())

        _mangaTasks.value = _mangaTasks.value + (taskKey to initialTask.copy(
            status = DownloadStatus.COMPLETED,
            progress = 1f,
            totalPages = pages.size,
            downloadedPages = pages.size
        ))

        refreshDownloadedLists()

    } catch (e: Exception) {
        Log.e("DownloadManager", "Error downloading manga chapter $taskKey: ${e.message}")
        _mangaTasks.value = _mangaTasks.value +
            (taskKey to initialTask.copy(status = DownloadStatus.FAILED, error = e.message))
    }
}
