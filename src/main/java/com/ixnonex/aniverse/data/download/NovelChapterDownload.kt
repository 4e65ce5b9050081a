/*
 * Fetches one novel chapter's text from the given source repository and saves it as JSON in a
 * per-novel folder under the base novel directory, next to a novel meta.json holding title, cover,
 * source id and time. Success marks the task in the shared _novelTasks map COMPLETED at full
 * progress and refreshes the downloaded lists. A null result, an empty paragraph list or any other
 * exception marks the task FAILED with the message.
 */
package com.ixnonex.aniverse.data.download

import android.util.Log

import com.ixnonex.aniverse.data.novel.INovelSourceRepository
import com.ixnonex.aniverse.data.novel.NovelChapter

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Download a novel chapter.
 */
suspend fun DownloadManager.downloadNovelChapterBody(
    repository: INovelSourceRepository,
    novelSlug: String,
    chapter: NovelChapter,
    taskKey: String,
    initialTask: NovelDownloadTask,
    novelTitle: String,
    novelCover: String?
) {
    try {
        val content = repository.getChapterContent(novelSlug, chapter.slug)
            ?: throw IllegalStateException("Empty chapter content")

        if (content.paragraphs.isEmpty()) throw IllegalStateException("Empty chapter content")

        val novelDir = File(getBaseNovelDir(), novelSlug)
        if (!novelDir.exists()) novelDir.mkdirs()

        val metaFile = File(novelDir, "meta.json")
        val meta = JSONObject().apply {
            put("title", novelTitle)
            // With a null cover the key is left out, since org.json's put removes a key whose
            // value is null.
            put("cover", novelCover)
            put("source", repository.source.id)
            put("lastDownloadedAt", System.currentTimeMillis())
        }
        metaFile.writeText(meta.toString())

        // The chapter slug becomes the file name ('/' as '_', since NovelFull slugs start with the
        // novel's), so downloading the same chapter again replaces its earlier file.
        val chapterFile = File(novelDir, "${chapter.slug.replace('/', '_')}.json")
        val chapterJson = JSONObject().apply {
            put("novelSlug", content.novelSlug)
            put("chapterSlug", content.chapterSlug)
            put("title", content.title)
            // An empty string marks a missing previous or next chapter.
            put("prevChapterSlug", content.prevChapterSlug ?: "")
            put("nextChapterSlug", content.nextChapterSlug ?: "")

            val parasArray = JSONArray()
            content.paragraphs.forEach { parasArray.put(it) }
            put("paragraphs", parasArray)
        }
        chapterFile.writeText(chapterJson.toString())

        // The task gets no intermediate progress and jumps straight to 1 once the file is written.
        _novelTasks.value = _novelTasks.value +
            (taskKey to initialTask.copy(status = DownloadStatus.COMPLETED, progress = 1f))

        refreshDownloadedLists()

    } catch (e: Exception) {
        Log.e("DownloadManager", "Error downloading novel chapter $taskKey: ${e.message}")
        _novelTasks.value = _novelTasks.value +
            (taskKey to initialTask.copy(status = DownloadStatus.FAILED, error = e.message))
    }
}
