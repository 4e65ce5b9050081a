/*
 * Tests the two id-mapping repositories. AniBridgeResolver reads a cached mapping file in filesDir
 * while a FakeHttp refuses its remote update. AnimeMappingRepository syncs a JSON body served
 * through FakeHttp. Each test writes or serves the mapping data, then checks the resolved ids,
 * seasons and episodes, including the fallbacks for missing seasons and unmapped ids.
 */
package com.ixnonex.aniverse.data.mapping

import com.ixnonex.aniverse.data.FakeHttp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MappingTest {
    @Test
    fun aniBridgeLoadsTheCachedMappingFileAndMapsEpisodeRanges() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // The cache file counts only above 500 000 bytes, so filler entries pad it out.
        val filler = (1..16000).joinToString(",") { """"anilist:${2_000_000 + it}":{"mal:$it":{}}""" }
        File(context.filesDir, "anibridge").apply { mkdirs() }.resolve("mappings.min.json").writeText(
            """{"anilist:16498":{"tmdb_show:1429:s1":{"1-25":"1-25"},"mal:16498":{},"tvdb_show:267440:s1":{}},
               "anilist:20958":{"tmdb_show:1429:s2":{"26-37":"1-12"}},
               "anilist:99147":{"tmdb_movie:12345":{},"imdb_movie:tt1":{}},
               "other:1":{"x":{}},$filler}"""
        )
        // Routes the resolver's requests through FakeHttp, which records the requested URLs.
        val remote = FakeHttp().installIn(AniBridgeResolver)
        // What init(context) keeps; the load then runs inside resolve, not on a background scope.
        AniBridgeResolver::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, context)

        // For 16498, the tmdb_show key gives id 1429 and type "tv", and the mal and tvdb_show keys
        // give the other ids.
        val show = AniBridgeResolver.resolve(16498)!!
        assertEquals(1429, show.tmdbId)
        assertEquals("tv", show.tmdbType)
        assertEquals(16498, show.malId)
        assertEquals(267440, show.tvdbId)
        // A tmdb_movie key gives type "movie".
        assertEquals("movie", AniBridgeResolver.resolve(99147)!!.tmdbType)

        // source episodes 26-37 are TMDB season 2 episodes 1-12
        val ep = AniBridgeResolver.resolveAniListEpisode(20958, 30)
        // Episode 30 is the fifth episode of range 26-37 (30 - 26 + 1), which maps to episode 5 of
        // season 2.
        assertEquals(2, ep.tmdbSeason)
        assertEquals(5, ep.tmdbEpisode)
        assertEquals("anibridge_cache", ep.mappingSource)
        assertEquals(20958, AniBridgeResolver.findAnilistIdForTmdb(1429, 2))
        // No entry maps season 3 of show 1429, and the answer is 16498, the id whose entry covers
        // season 1.
        assertEquals(16498, AniBridgeResolver.findAnilistIdForTmdb(1429, 3))
        // the remote update is asked for (and here refused), the cache stays
        assertTrue(remote.urls.any { it.endsWith("mappings.min.json") })
    }

    @Test
    fun remoteAnimeMappingPicksTheEntryForTheEpisode() = runBlocking {
        val body = """{"777":[{"saltId":"show-a","season":1,"startEpisode":1},{"saltId":"show-a","season":2,"startEpisode":13}],
            "778":{"saltId":"film-b","season":null,"episodeOffset":-5},"779":[{"season":2}]}""".padEnd(600)
        FakeHttp("anime-mapping.json" to body).installIn(AnimeMappingRepository)

        // syncRemoteMappings returns true once the served file is accepted.
        assertTrue(AnimeMappingRepository.syncRemoteMappings())

        // Episode 15 falls in the season 2 entry that starts at 13, so the result is 15 - 13 + 1 =
        // 3.
        val c = AnimeMappingRepository.resolveCandidate(777, 15)
        assertEquals("show-a", c.saltId)
        assertEquals(2, c.season)
        assertEquals(3, c.finalEp)
        // A single object with a null season is a movie. Offset -5 on episode 2 would give -3, yet
        // the expected finalEp is 1.
        val film = AnimeMappingRepository.resolveCandidate(778, 2)
        assertTrue(film.isMovie)
        assertEquals(1, film.finalEp)
        // an entry without saltId is dropped; unmapped ids get a slug from the title
        assertTrue(!AnimeMappingRepository.isMapped(779))
        val auto = AnimeMappingRepository.resolveCandidate(779, 4, "Mushoku Tensei: Jobless Reincarnation Season 2")
        // The slug is the part of the title before the colon, lowercased and joined with hyphens.
        assertEquals("mushoku-tensei", auto.saltId)
        assertEquals("auto-slug", auto.source)
        assertEquals(4, auto.finalEp)
    }

    @Test
    fun remoteMappingWithoutSeasonIsAShowInSeasonOne() = runBlocking {
        val body = """{"880":[{"saltId":"show-d","startEpisode":1}],"881":{"saltId":"show-e"}}""".padEnd(600)
        FakeHttp("anime-mapping.json" to body).installIn(AnimeMappingRepository)

        assertTrue(AnimeMappingRepository.syncRemoteMappings())

        for (id in listOf(880, 881)) {
            // A missing season gives season 1 and not a movie, for both the array form (880) and
            // the object form (881).
            val c = AnimeMappingRepository.resolveCandidate(id, 3)
            assertEquals(1, c.season)
            assertTrue(!c.isMovie)
        }
    }
}
