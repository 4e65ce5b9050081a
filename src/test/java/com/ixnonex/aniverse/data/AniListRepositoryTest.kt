/*
 * Checks AniListRepository's request building and parsing against canned GraphQL and TMDB answers
 * from FakeHttp, which replaces the repository's client, records each request's URL and body, and
 * answers 404 to anything unmatched. Each test asserts both what was sent and how the answer maps
 * onto Anime fields. The fallback test plants a mapping in AniBridgeResolver's private cache by
 * reflection and removes it in finally, because the resolver is a shared object and the entry
 * would otherwise outlive the test.
 */
package com.ixnonex.aniverse.data

import com.ixnonex.aniverse.data.mapping.AniBridgeResolver
import com.ixnonex.aniverse.data.mapping.AniBridgeResult
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AniListRepositoryTest {
    /**
     * The payload carries edge cases on purpose: userPreferred as the string "null", a "null"
     * genre and a padded " Drama ", an HTML break in the description, and a relation with id 0 and
     * no cover.
     */
    private val media = """
        {"data":{"Media":{
          "id":16498,"idMal":16498,
          "title":{"english":"Attack on Titan","romaji":"Shingeki no Kyojin","userPreferred":"null","native":null},
          "coverImage":{"extraLarge":"https://img/xl.jpg","large":"https://img/l.jpg"},
          "bannerImage":"https://img/banner.jpg","episodes":25,"status":"FINISHED","averageScore":84,
          "description":"Humans <br>fight","genres":["Action","null"," Drama "],"seasonYear":2013,
          "format":"TV","duration":24,"trailer":{"id":"abc","site":"youtube"},
          "studios":{"nodes":[{"name":"Wit Studio"}]},
          "nextAiringEpisode":{"episode":26,"airingAt":1700000000},
          "relations":{"edges":[
            {"relationType":"SEQUEL","node":{"id":20958,"type":"ANIME","title":{"romaji":"Shingeki no Kyojin 2"},"coverImage":{"large":"https://img/s2.jpg"},"averageScore":null}},
            {"relationType":"SOURCE","node":{"id":0,"title":{"english":"Dropped"}}}
          ]}
        }}}
    """

    @Test
    fun detailParsesTheMediaItAsksFor() = runBlocking {
        val repo = AniListRepository()
        val http = FakeHttp("graphql.anilist.co" to media).installIn(repo)

        val anime = repo.detail(16498)

        // Exactly one request goes out, and its body asks for Media by id.
        assertTrue(http.requestBodies.single().contains("Media(id:"))
        assertEquals("Attack on Titan", anime.title)
        assertEquals("Shingeki no Kyojin", anime.romajiTitle)
        assertEquals("https://img/xl.jpg", anime.cover)
        assertEquals("https://img/banner.jpg", anime.banner)
        assertEquals(84, anime.score)
        assertEquals(1700000000L, anime.nextAt)
        assertEquals("abc", anime.trailerId)
        // The "null" genre is dropped and " Drama " is trimmed.
        assertEquals(listOf("Action", "Drama"), anime.genres)
        assertEquals(listOf("Wit Studio"), anime.studios)
        // the relation without a positive id is dropped; the cover falls back to "large"
        val rel = anime.relations.single()
        assertEquals(20958, rel.id)
        assertEquals("https://img/s2.jpg", rel.cover)
        // A null averageScore stays null instead of becoming 0.
        assertNull(rel.score)
    }

    @Test
    fun listSendsFiltersAsVariables() = runBlocking {
        val repo = AniListRepository()
        val page = """{"data":{"Page":{"media":[{"id":1,"title":{"romaji":"A"},"coverImage":{"large":"c"}},{"id":2,"title":{},"coverImage":{}}]}}}"""
        val http = FakeHttp("graphql.anilist.co" to page).installIn(repo)

        // Genre "All" and seasonYear 0 mean no filter; the label "Not yet released" becomes
        // NOT_YET_RELEASED, and "tv" becomes TV.
        val list = repo.list(sort = "POPULARITY_DESC", genre = "All", status = "Not yet released", seasonYear = 0, format = "tv")

        val sent = org.json.JSONObject(http.requestBodies.single())
        // Sort is written into the query text itself, while the other filters travel as variables.
        assertTrue(sent.getString("query").contains("sort:POPULARITY_DESC"))
        val vars = sent.getJSONObject("variables")
        assertEquals("NOT_YET_RELEASED", vars.getString("status"))
        assertEquals("TV", vars.getString("format"))
        assertTrue(!vars.has("genre") && !vars.has("seasonYear"))
        // The entry with an empty title object is named "Unknown Anime".
        assertEquals(listOf("A", "Unknown Anime"), list.map { it.title })
    }

    @Test
    fun detailFallsBackToTmdbWhenAniListAnswersWithAnError() = runBlocking {
        val repo = AniListRepository()
        val http = FakeHttp(
            "graphql.anilist.co" to """{"errors":[{"message":"Not Found."}],"data":{"Media":null}}""",
            "/movie/777001" to """{"title":"A Film","poster_path":"/p.jpg","vote_average":7.85,"release_date":"2019-04-06","genres":[{"name":"Drama"}]}""",
        ).installIn(repo)
        // Without a bridge mapping the AniList id is no TMDB id: the AniList error stands.
        assertTrue(runCatching { repo.detail(777001) }.isFailure)
        // No TMDB request is made at all when there is no mapping.
        assertTrue(http.urls.none { it.contains("/777001") })

        // Reads the private static map by reflection; the cast is unchecked.
        val bridged = AniBridgeResolver::class.java.getDeclaredField("resolvedSeriesCache")
            .apply { isAccessible = true }.get(AniBridgeResolver) as ConcurrentHashMap<Int, AniBridgeResult>
        bridged[777001] = AniBridgeResult(anilistId = 777001, tmdbId = 777001)
        // finally removes the planted entry even when detail throws.
        val anime = try { repo.detail(777001) } finally { bridged.remove(777001) }

        // TV is tried first (404 here), then one retry as a movie
        assertTrue(http.urls.any { it.endsWith("/tv/777001") })
        assertEquals("A Film", anime.title)
        // poster_path is appended to TMDB's w500 image base.
        assertEquals("https://image.tmdb.org/t/p/w500/p.jpg", anime.cover)
        // TMDB's 7.85 on a ten-point scale becomes 78 on the hundred-point score.
        assertEquals(78, anime.score)
        assertEquals(2019, anime.seasonYear)
        // A film counts as one episode.
        assertEquals(1, anime.episodes)
        assertEquals("MOVIE", anime.format)
    }
}
