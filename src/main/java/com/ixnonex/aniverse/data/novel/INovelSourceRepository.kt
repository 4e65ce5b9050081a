/*
 * Declares the operations a novel source provides: paged listings, search, detail, chapter list
 * and chapter text. Each one suspends, so callers must run it in a coroutine, and page defaults to
 * 1.
 */
package com.ixnonex.aniverse.data.novel

import java.io.UnsupportedEncodingException

interface INovelSourceRepository {
    val source: NovelSource
    suspend fun getHome(page: Int = 1): NovelHomeData
    suspend fun getPopular(page: Int = 1): List<NovelItem>
    suspend fun getRankings(page: Int = 1): List<NovelItem>
    suspend fun getLatest(page: Int = 1): List<NovelItem>
    suspend fun getLightNovels(page: Int = 1): List<NovelItem>
    /**
     * Lets Java callers catch the encoding failure that search may raise.
     */
    @Throws(UnsupportedEncodingException::class)
    suspend fun search(query: String, page: Int = 1): List<NovelItem>
    suspend fun getDetail(slug: String): NovelDetail?
    suspend fun getChapters(slug: String, page: Int = 1): Pair<List<NovelChapter>, Int>
    suspend fun getChapterContent(novelSlug: String, chapterSlug: String): NovelChapterContent?
}
