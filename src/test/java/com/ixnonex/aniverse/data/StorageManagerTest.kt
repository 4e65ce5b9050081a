/*
 * Exercises StorageManager's persistence of watchlist entries, watch history, time spent per user,
 * novel and manga history, the profile and manga bookmarks, using a Robolectric application
 * context. Each test writes through StorageManager and reads back through the same instance. Most
 * cases pin status changes driven by progress, or check that optional fields read back as null
 * rather than empty.
 */
package com.ixnonex.aniverse.data

import com.ixnonex.aniverse.data.manga.MangaBookmarkType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageManagerTest {
    private val storage = StorageManager(RuntimeEnvironment.getApplication())
    private fun anime(id: Int, episodes: Int? = 12) = Anime(id = id, title = "A$id", cover = "c$id", episodes = episodes, seasonYear = 2020)

    @Test
    fun watchingMovesAWatchlistEntryThroughItsStatuses() {
        // Toggling adds the entry and returns true; seasonYear 2020 is stored as the release year
        // "2020".
        assertTrue(storage.toggleWatchlist(anime(1)))
        assertEquals("2020", storage.getWatchlistItem(1)!!.releaseYear)

        // Episode 3 of 12 makes the entry "watching"; reaching episode 12 makes it "completed".
        storage.recordProgress(anime(1), 3, positionMs = 5_000, durationMs = 1_400_000)
        assertEquals("watching", storage.getWatchlistItem(1)!!.status)
        storage.recordProgress(anime(1), 12)
        assertEquals("completed", storage.getWatchlistItem(1)!!.status)
        // Progress does not move back: episode 5 after 12 leaves it at 12.
        storage.recordProgress(anime(1), 5)
        assertEquals(12, storage.getWatchlistItem(1)!!.progressEpisode)

        // Setting a status creates the entry for anime 2; watching a completed show then turns it
        // into "rewatching".
        storage.setWatchlistStatus(2, "completed", anime(2))
        storage.recordProgress(anime(2), 1)
        assertEquals("rewatching", storage.getWatchlistItem(2)!!.status)

        // A second toggle removes the entry and returns false.
        assertFalse(storage.toggleWatchlist(anime(1)))
        assertFalse(storage.isInWatchlist(1))
    }

    @Test
    fun historyKeepsThirtyNewestFirstAndResumesFromTheSavedPosition() {
        // 31 shows are recorded in all: 100, then 101 to 130, then 100 again. The repeat moves 100
        // to the front and keeps its saved 61 s position, even though the repeat passes none, and
        // the cap of 30 drops 101, the oldest.
        storage.recordProgress(anime(100), 2, positionMs = 61_000, durationMs = 1_400_000)
        for (id in 101..130) storage.recordProgress(anime(id), 1)
        storage.recordProgress(anime(100), 2)

        val history = storage.getHistory()
        assertEquals(30, history.size)
        assertEquals(100, history.first().animeId)
        assertEquals(61_000L, history.first().positionMs)
        assertFalse(history.any { it.animeId == 101 })
    }

    @Test
    fun timeSpentIsKeptPerUserWithOneGuestRecord() {
        // 120 s of manga reading go to user-1; a null user id saves to the guest record, which
        // therefore holds 130 s, and an unknown user reads as an empty record.
        val rec = TimeSpentRecord().addElapsed(CurrentActivityMode.READING_MANGA, 120)
        storage.saveTimeSpentRecord(rec, "user-1")
        storage.saveTimeSpentRecord(rec.addElapsed(CurrentActivityMode.EXPLORING_APP, 10), null)

        assertEquals(rec, storage.getTimeSpentRecord("user-1"))
        assertEquals(130L, storage.getTimeSpentRecord("guest").allTime.totalSeconds)
        assertEquals(0L, storage.getTimeSpentRecord("user-2").allTime.totalSeconds)
    }

    @Test
    fun novelHistoryHoldsOneEntryPerBareSlug() {
        // "/book/my-novel/" is reduced to the bare slug "my-novel", so the second call updates the
        // same entry, and its chapter slug replaces the first.
        storage.recordNovelProgress(slug = "/book/my-novel/", title = "My Novel", lastChapterSlug = "/chapter-1/", lastChapterTitle = "")
        storage.recordNovelProgress(slug = "my-novel", title = "My Novel", lastChapterSlug = "chapter-2", lastChapterTitle = "Two")

        val item = storage.getNovelHistory().single()
        assertEquals("my-novel", item.slug)
        assertEquals("chapter-2", item.lastChapterSlug)
    }

    @Test
    fun aSavedProfileReadsBackWithItsEmptyFieldsStillEmpty() {
        // Only customTag is set; the empty fields must survive the round trip, so the record read
        // back equals the one saved.
        val tagged = UserProfile(customTag = "Hokage")
        storage.saveUserProfile(tagged)
        assertEquals(tagged, storage.getUserProfile())
    }

    @Test
    fun aMangaChapterReadWithoutTitleReadsBackWithoutOne() {
        // A chapter saved without title or poster reads back with both null, not as empty strings.
        storage.recordMangaProgress(mangaId = "m1", title = "Tower", chapterId = "c2", chapterNumber = "2")
        val item = storage.getMangaHistory().single()
        assertEquals(null to null, item.chapterTitle to item.poster)
    }

    @Test
    fun replayingEpisodeOneOfACompletedShowStaysARewatchUntilTheEnd() {
        storage.toggleWatchlist(anime(3))
        storage.recordProgress(anime(3), 12)
        assertEquals("completed", storage.getWatchlistItem(3)!!.status)

        // Episode 1 after completion starts a rewatch with progress back at 1; later episodes keep
        // "rewatching" until episode 12 completes the show again.
        storage.recordProgress(anime(3), 1)
        assertEquals("rewatching" to 1, storage.getWatchlistItem(3)!!.let { it.status to it.progressEpisode })
        storage.recordProgress(anime(3), 2)
        assertEquals("rewatching", storage.getWatchlistItem(3)!!.status)
        storage.recordProgress(anime(3), 12)
        assertEquals("completed", storage.getWatchlistItem(3)!!.status)
    }

    @Test
    fun entriesSavedWithoutOptionalFieldsReadBackWithoutThem() {
        // No banner and no seasonYear, so the watchlist and history entries must read back with
        // null for both.
        val bare = Anime(id = 4, title = "A4", cover = "c4", episodes = 12)
        storage.toggleWatchlist(bare)
        storage.recordProgress(bare, 1)
        assertNull(storage.getWatchlistItem(4)!!.banner)
        assertNull(storage.getWatchlistItem(4)!!.releaseYear)
        assertNull(storage.getHistoryItem(4)!!.banner)

        // The same page bookmark toggles on, returning true, then off, returning false, and leaves
        // the list empty.
        assertTrue(storage.toggleMangaBookmark("m2", "Tower", bookmarkType = MangaBookmarkType.PAGE, pageIndex = 3))
        assertNull(storage.getMangaBookmarks().single().poster)
        assertFalse(storage.toggleMangaBookmark("m2", "Tower", bookmarkType = MangaBookmarkType.PAGE, pageIndex = 3))
        assertTrue(storage.getMangaBookmarks().isEmpty())
    }
}
