/*
 * Exercises TmdbRepository's search-then-fetch flow, with FakeHttp installed in the repository
 * object and URL fragments paired with JSON replies. Each call first queries search/multi with a
 * title, then reads the TV or movie record of the matched id. The tests check the cleaned query,
 * the parsed details, episode numbering across seasons and that a search with no hit is not
 * repeated. Each test uses a different anime id and title so that nothing is reused from the
 * shared repository object.
 */
package com.ixnonex.aniverse.data.tmdb

import com.ixnonex.aniverse.data.FakeHttp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmdbRepositoryTest {
    /**
     * A person result and a movie result come before the TV hit, whose id is filled in by format.
     * With type "TV", the tests expect the tv result's id to be chosen.
     */
    private val search = """{"results":[{"media_type":"person","id":5},{"media_type":"movie","id":11},{"media_type":"tv","id":%d}]}"""

    @Test
    fun getDetailsSearchesTheCleanTitleAndParsesTheDetails() = runBlocking {
        val details = """{"name":"Attack on Titan","overview":"Walls","vote_average":8.6,"episode_run_time":[24],
            "first_air_date":"2013-04-07","genres":[{"name":"Animation"}],"external_ids":{"imdb_id":"tt2560140"},
            "credits":{"cast":[{"id":1,"name":"Yuki Kaji","character":"Eren","profile_path":"/y.jpg"},{"id":2,"name":""}]},
            "backdrop_path":"/default.jpg",
            "images":{"backdrops":[{"file_path":"/small.jpg","width":1000},{"file_path":"/wide.jpg","width":1920}],
              "logos":[{"file_path":"/en.svg","iso_639_1":"en","vote_average":9},{"file_path":"/ja.png","iso_639_1":"ja","vote_average":9.9},{"file_path":"/en.png","iso_639_1":"en","vote_average":2}]},
            "seasons":[{"season_number":0,"episode_count":3},{"season_number":1,"episode_count":25,"name":"Season 1"}]}"""
        val http = FakeHttp("search/multi" to search.format(1429), "/tv/1429?" to details).installIn(TmdbRepository)

        // The title ends in "Season 2", which is removed before searching, as the URL check below
        // shows.
        val d = TmdbRepository.getDetails(900001, "Attack on Titan Season 2", 2017, "TV")!!

        assertTrue(http.urls.first().endsWith("search/multi?query=Attack+on+Titan"))
        assertEquals(1429, d.tmdbId)
        assertEquals("tv", d.tmdbType)
        assertEquals("Attack on Titan", d.title)
        assertEquals(8.6, d.voteAverage!!, 0.0)
        assertEquals(24, d.episodeRunTime)
        assertEquals("tt2560140", d.imdbId)
        // The cast member with an empty name is left out.
        assertEquals(listOf("Yuki Kaji"), d.cast.map { it.name })
        // Of the two backdrops, the 1920-wide one is chosen over both the 1000-wide one and
        // backdrop_path, and it is sized at w1280.
        assertEquals("https://image.tmdb.org/t/p/w1280/wide.jpg", d.backdropUrl)
        // English before other languages, SVG skipped
        assertEquals("https://image.tmdb.org/t/p/w500/en.png", d.logoUrl)
        // Season 0 is dropped, so only season 1 remains.
        assertEquals(listOf(1), d.seasons.map { it.seasonNumber })
    }

    @Test
    fun fetchEpisodesMappedNumbersLaterSeasonsAfterEarlierOnes() = runBlocking {
        // Builds one season's JSON with episodes numbered from 1, each still image named after its
        // episode title.
        fun season(vararg names: String) = names.withIndex().joinToString(",", """{"episodes":[""", "]}") { (i, n) ->
            """{"episode_number":${i + 1},"name":"$n","still_path":"/$n.jpg"}"""
        }
        FakeHttp(
            "search/multi" to search.format(4242),
            "/tv/4242/season/1" to season("S1E1", "S1E2"),
            "/tv/4242/season/2" to season("S2E1", "S2E2"),
            "/tv/4242" to """{"seasons":[{"season_number":0,"episode_count":1},{"season_number":1,"episode_count":2},{"season_number":2,"episode_count":2}]}""",
        ).installIn(TmdbRepository)

        val eps = TmdbRepository.fetchEpisodesMapped(900002, "Some Show", null, "TV")

        // With no season asked for, the low numbers stay season 1's.
        assertEquals("S1E1", eps[1]?.name)
        assertEquals("S1E2", eps[2]?.name)
        // Season 2 continues after season 1's two episodes, so its episode 1 becomes 3 and its
        // episode 2 becomes 4.
        assertEquals("S2E1", eps[3]?.name)
        assertEquals("S2E2", eps[4]?.name)
        assertEquals("https://image.tmdb.org/t/p/w500/S2E2.jpg", eps[4]?.stillUrl)
        assertEquals(setOf(1, 2, 3, 4), eps.keys)
    }

    @Test
    fun getArtworkPicksTheWideBackdropAndCachesAMiss() = runBlocking {
        val http = FakeHttp(
            "search/multi?query=Film" to """{"results":[{"media_type":"movie","id":77}]}""",
            "/movie/77?append_to_response=images" to """{"backdrop_path":"/b.jpg","images":{"backdrops":[{"file_path":"/n.jpg","width":800}],"logos":[{"file_path":"/x.png","iso_639_1":""}]}}""",
        ).installIn(TmdbRepository)

        val art = TmdbRepository.getArtwork(900003, "Film", null, "MOVIE")!!
        // The only backdrop in the list is 800 wide, so backdrop_path is used instead; the logo
        // with an empty language code is still taken.
        assertEquals("https://image.tmdb.org/t/p/w1280/b.jpg", art.backdropUrl)
        assertEquals("https://image.tmdb.org/t/p/w500/x.png", art.logoUrl)

        // no search hit: null, and not asked again
        assertEquals(null, TmdbRepository.getArtwork(900004, "Nothing", null, null))
        // Request count after the first miss. The repeated call must add no requests, so the null
        // result is remembered.
        val asked = http.urls.size
        assertEquals(null, TmdbRepository.getArtwork(900004, "Nothing", null, null))
        assertEquals(asked, http.urls.size)
    }
}
