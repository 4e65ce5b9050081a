/*
 * Checks AnimeSaltResolver's pure helpers: slug candidates built from titles, episode numbers
 * mapped onto indexed episodes, and server names paired with the iframes in a page's HTML.
 */
package com.ixnonex.aniverse.data.animesalt

import org.junit.Assert.assertEquals
import org.junit.Test

class AnimeSaltResolverTest {
    @Test
    fun slugCandidatesComeInPriorityOrder() {
        // Each title gives its full slug and then one without "season 2"; each slug comes with the
        // season's prefix and then season 1's. English titles come before romaji, and a film keeps
        // its year first, then drops it.
        assertEquals(
            listOf(
                "mob-psycho-100-season-2-2x4", "mob-psycho-100-season-2-1x4",
                "mob-psycho-100-2x4", "mob-psycho-100-1x4",
                "mob-psycho-hyakuten-ii-2x4", "mob-psycho-hyakuten-ii-1x4"
            ),
            AnimeSaltResolver.getCandidateSlugs("Mob Psycho 100 Season 2", "Mob Psycho Hyakuten II", "TV", episode = 4)
        )
        assertEquals(listOf("your-name-2016", "your-name"), AnimeSaltResolver.getCandidateSlugs("Your Name (2016)", format = "MOVIE"))
    }

    @Test
    fun episodeMapPrefersTheSeasonThenPositionThenAbsoluteThenAGeneratedSlug() {
        fun ep(s: Int, e: Int, abs: Int) = AnimeSaltEpisode(s, e, abs, null, "https://animesalt.cx/episode/show-${s}x$e/", "show-${s}x$e")
        val indexed = listOf(ep(1, 1, 1), ep(2, 1, 2), ep(2, 5, 3))
        val map = AnimeSaltResolver.buildDeterministicEpisodeMap("show", indexed, targetSeason = 2, totalEpisodes = 4, isMovie = false)
        // Episode 1 is season 2's first (2x1), episode 2 its second (2x5), episode 3 falls back to
        // absolute number 3 (2x5 again), and episode 4 matches nothing, so show-2x4 is generated.
        assertEquals(listOf("show-2x1", "show-2x5", "show-2x5", "show-2x4"), (1..4).map { map[it]?.slug })
        assertEquals("https://animesalt.cx/episode/show-2x4/", map[4]?.episodeUrl)
    }

    @Test
    fun serverNamesPairWithRealIframesInOrder() {
        val html = """
            <li class="server-btn"><span class="server-name">MyStream</span></li>
            <li class="server-btn"><span class="server-info">Abyss</span></li>
            <div class="video aa-tb"><iframe src="about:blank"></iframe><iframe data-src="/embed/x/"></iframe>
            <iframe src="https://abyss.test/p"></iframe></div></div>"""
        // The about:blank iframe is skipped, the relative data-src is resolved against the site,
        // and names come from either server-name or server-info, paired with iframes in order.
        assertEquals(
            listOf(
                AnimeSaltResolver.AnimeSaltServerEntry("MyStream", "https://animesalt.cx/embed/x/"),
                AnimeSaltResolver.AnimeSaltServerEntry("Abyss", "https://abyss.test/p")
            ),
            AnimeSaltResolver.parseServers(html)
        )
    }
}
