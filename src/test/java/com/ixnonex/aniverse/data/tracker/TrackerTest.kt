/*
 * Drives the AniList, MAL and Discord tracker flows through a real MainViewModel under
 * Robolectric, with each client's HTTP answered by FakeHttp installed in that client object. The
 * view model's tracker work runs in the background and posts back to the main looper, so tests
 * poll its state with await. Results are checked both in the view model's watchlist and account
 * fields and through StorageManager on the same application context.
 */
package com.ixnonex.aniverse.data.tracker

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixnonex.aniverse.data.FakeHttp
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.WatchlistItem
import com.ixnonex.aniverse.data.discord.DiscordAccountManager
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tracker jobs through MainViewModel, with AniList, MAL and Discord answered in memory. */
@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Shares the application context with the view model, so it can seed the watchlist and
     * accounts before the view model starts and read back what the view model saves.
     */
    private val storage = StorageManager(context)
    /**
     * One CURRENT entry for media 21 with progress 4 and score 80. Its English title is null, so
     * the romaji title must be used.
     */
    private val aniList = """{"data":{"MediaListCollection":{"lists":[{"entries":[{"status":"CURRENT","progress":4,
        "score":80,"updatedAt":1700000000,"media":{"id":21,"episodes":12,"genres":["Action"],"seasonYear":2023,
        "title":{"english":null,"romaji":"Romaji Title"},"coverImage":{"large":"c.png"},"bannerImage":null}}]}]}}}"""

    /**
     * Waits up to 10 seconds for done, idling the main looper every 20 ms so posted work runs. It
     * returns quietly on timeout, leaving the assertions that follow to fail.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aniListTokenConnectsPullsTheListAndDisconnects() {
        val http = FakeHttp(
            "Viewer" to """{"data":{"Viewer":{"id":7,"name":"kai","avatar":{"large":"a.png"}}}}""",
            "MediaListCollection" to aniList
        ).installIn(AniListTrackerClient)
        val vm = MainViewModel(ApplicationProvider.getApplicationContext())
        // The spaces around the token are trimmed; the Authorization header is expected to be
        // exactly "Bearer tok".
        vm.handleAniListAuthToken(" tok ")
        await { vm.watchlist.any { it.animeId == 21 } && !vm.isTrackerSyncing }

        assertEquals(7, storage.getAniListAccount()?.userId)
        assertEquals("Bearer tok", http.requests.first().header("Authorization"))
        val item = vm.watchlist.single { it.animeId == 21 }
        // CURRENT becomes watching, and progress 4 and score 80 carry over unchanged.
        assertEquals(listOf("Romaji Title", "watching", "4", "80"), listOf(item.title, item.status, "${item.progressEpisode}", "${item.score}"))

        vm.disconnectAniList()
        assertNull(vm.aniListAccount)
        assertNull(storage.getAniListAccount())
    }

    @Test
    fun aniListUsernameImportPullsThePublicListWithoutToken() {
        val http = FakeHttp(
            "User(name" to """{"data":{"User":{"id":9,"name":"rin","avatar":null}}}""",
            "MediaListCollection" to aniList
        ).installIn(AniListTrackerClient)
        val vm = MainViewModel(ApplicationProvider.getApplicationContext())
        vm.connectAniListByUsername("rin")
        await { vm.watchlist.any { it.animeId == 21 } && !vm.isTrackerSyncing }

        // A username import stores an account with an empty access token. The list query uses id 9
        // from the User lookup, and no request carries an Authorization header.
        assertEquals("", vm.aniListAccount?.accessToken)
        assertTrue(http.requestBodies.last().contains("\"userId\":9"))
        assertTrue(http.requests.none { it.header("Authorization") != null })
    }

    @Test
    fun malCodeIsExchangedAndItsListMergedIntoTheWatchlist() {
        // A local entry for id 5 with progress 3 is saved first. After the MAL pull, that id has a
        // single entry holding MAL's values.
        storage.saveWatchlist(listOf(WatchlistItem(animeId = 5, title = "Local", cover = "", progressEpisode = 3, updatedAt = 0)))
        FakeHttp(
            "oauth2/token" to """{"access_token":"m","refresh_token":"r","expires_in":3600}""",
            "/animelist?" to """{"data":[{"node":{"id":5,"title":"Mal Show","num_episodes":24},
                "list_status":{"status":"completed","score":9,"num_episodes_watched":24}}]}""",
            "users/@me" to """{"name":"malkai","picture":"p.png"}"""
        ).installIn(MalTrackerClient)
        val vm = MainViewModel(ApplicationProvider.getApplicationContext())
        vm.handleMalAuthCode("code")
        await { vm.watchlist.any { it.status == "completed" } && !vm.isTrackerSyncing }

        assertEquals("malkai", storage.getMalAccount()?.username)
        val item = vm.watchlist.single { it.animeId == 5 }
        // MAL's score of 9 is stored as 90, and the 24 watched episodes become the progress.
        assertEquals(listOf("completed", "24", "90"), listOf(item.status, "${item.progressEpisode}", "${item.score}"))
    }

    @Test
    fun watchlistChangesArePushedOnlyWithAutoSync() {
        // With an AniList account saved and no settings changed, one watchlist change is pushed as
        // a SaveMediaListEntry with an upper-case status and a raw score.
        storage.saveAniListAccount(AniListAccount(userId = 7, username = "kai", accessToken = "tok"))
        storage.saveWatchlist(listOf(WatchlistItem(animeId = 21, title = "T", cover = "", status = "completed", progressEpisode = 12, score = 70)))
        val http = FakeHttp("SaveMediaListEntry" to """{"data":{"SaveMediaListEntry":{"id":1}}}""").installIn(AniListTrackerClient)
        val vm = MainViewModel(ApplicationProvider.getApplicationContext())

        vm.syncWatchlistItemToTrackers(21)
        await { http.requests.isNotEmpty() }
        assertTrue(http.requestBodies.single().contains("\"mediaId\":21,\"status\":\"COMPLETED\",\"progress\":12,\"scoreRaw\":70"))

        vm.updateTrackerSettings(TrackerSettings(isAutoSyncEnabled = false))
        vm.syncWatchlistItemToTrackers(21)
        // There is no condition to wait for here, so the looper is idled for about 200 ms to let
        // any push be recorded before counting.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(1, http.requests.size)
    }

    @Test
    fun discordTokenIsValidatedThenKeptForPresence() = runBlocking {
        FakeHttp("users/@me" to """{"username":"dkai"}""").installIn(DiscordAccountManager)
        DiscordAccountManager.init(context)
        // validateDiscordToken returns a Result holding the username from users/@me. After an
        // empty FakeHttp is installed below, the same kind of call fails.
        assertEquals("dkai", DiscordAccountManager.validateDiscordToken("user-token-0123456789abcdef").getOrNull())
        DiscordAccountManager.setUserToken("user-token-0123456789abcdef")

        assertEquals("user-token-0123456789abcdef", storage.getDiscordAccount()?.userToken)
        FakeHttp().installIn(DiscordAccountManager)
        assertFalse(DiscordAccountManager.validateDiscordToken("bad").isSuccess)
    }
}
