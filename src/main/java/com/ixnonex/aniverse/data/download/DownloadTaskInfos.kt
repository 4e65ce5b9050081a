/*
 * Flattens the anime, novel and manga task maps into one list of uniform DownloadTaskInfo rows, so
 * every media kind can be shown and handled alike. Anime rows come first, then novels, then manga.
 * Within each group the order follows that map's value iteration, and map keys are never read.
 */
package com.ixnonex.aniverse.data.download

fun buildDownloadTaskInfos(
    animeTasks: Map<String, AnimeDownloadTask>,
    novelTasks: Map<String, NovelDownloadTask>,
    mangaTasks: Map<String, MangaDownloadTask>
): List<DownloadTaskInfo> {
    val items = mutableListOf<DownloadTaskInfo>()
    // Anime IDs and episode numbers become strings, and a null episode title falls back to, for
    // example, "Episode 5". Segment counts fill the count fields. Only anime rows carry speed,
    // provider, audio, quality and byte sizes.
    animeTasks.values.forEach { task ->
        items.add(
            DownloadTaskInfo(
                type = DownloadType.ANIME,
                itemId = task.animeId.toString(),
                chapterId = task.episode.toString(),
                title = task.episodeTitle ?: "Episode ${task.episode}",
                itemTitle = task.animeTitle,
                cover = task.animeCover,
                status = task.status,
                progress = task.progress,
                downloadedCount = task.downloadedSegments,
                totalCount = task.totalSegments,
                speed = task.speedFormatted,
                error = task.error,
                providerId = task.providerId,
                audio = task.audio,
                quality = task.quality,
                downloadedBytes = task.downloadedBytes,
                totalBytes = task.totalBytes
            )
        )
    }
    // A novel chapter counts as a single unit. totalCount is always 1, and downloadedCount is 1
    // only once the status is COMPLETED, so a chapter still in progress shows 0/1.
    novelTasks.values.forEach { task ->
        items.add(
            DownloadTaskInfo(
                type = DownloadType.NOVEL,
                itemId = task.novelSlug,
                chapterId = task.chapterSlug,
                title = task.chapterTitle,
                itemTitle = task.novelTitle,
                cover = task.novelCover,
                status = task.status,
                progress = task.progress,
                downloadedCount = if (task.status == DownloadStatus.COMPLETED) 1 else 0,
                totalCount = 1,
                error = task.error
            )
        )
    }
    // Manga rows count pages, and a null chapter title becomes, for example, "Chapter 12". Speed
    // and byte fields keep their empty or zero defaults.
    mangaTasks.values.forEach { task ->
        items.add(
            DownloadTaskInfo(
                type = DownloadType.MANGA,
                itemId = task.mangaId,
                chapterId = task.chapterId,
                title = task.chapterTitle ?: "Chapter ${task.chapterNumber}",
                itemTitle = task.mangaTitle,
                cover = task.mangaPoster,
                status = task.status,
                progress = task.progress,
                downloadedCount = task.downloadedPages,
                totalCount = task.totalPages,
                error = task.error
            )
        )
    }
    return items
}
