/*
 * Runs ReAnimeResolver.resolveStream against a loopback server that stands in for the stream
 * worker, which DynamicConfigManager is pointed at. Its one route serves episode 3 of id 21 as sub
 * with three entries: an HLS url, a file with its own referer, and an entry with no address. The
 * test checks server choice, the proxied URL, headers, the list of offered servers, and the null
 * result for an episode the worker lacks.
 */
package com.ixnonex.aniverse.data.extractor

import com.ixnonex.aniverse.data.config.DynamicConfigManager
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReAnimeResolverTest {
    private lateinit var worker: HttpServer

    // The stream worker's "reanime" watch route, in the shape the resolvers read.
    @Before
    fun startWorker() {
        worker = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        worker.createContext("/watch/reanime/21/sub/reanime-3") { ex ->
            val body = """{"streams":[
                {"server":"HD-1","url":"https://cdn.flixcloud.test/a/master.m3u8"},
                {"server":"HD-2","file":"https://cdn.flixcloud.test/b.mp4","referer":"https://b.test/"},
                {"server":"HD-3"}]}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        worker.start()
        // The proxy origin is process-wide config, so later resolves go to this port until it is
        // updated again.
        DynamicConfigManager.updateWorkerConfigs(mapOf("zenkai_stream_proxy" to "http://localhost:${worker.address.port}"))
    }

    @After
    fun stopWorker() = worker.stop(0)

    @Test
    fun picksThePreferredServerElseTheFirstAndOffersAll() = runBlocking {
        // "SUB" must reach the lowercase sub route and "hd-2" must match the server named "HD-2",
        // so both comparisons ignore case.
        val hd2 = ReAnimeResolver.resolveStream(21, 3, "SUB", "Title", "hd-2")!!
        assertEquals("hd-2-sub", hd2.serverId)
        assertEquals("HD-2", hd2.serverName)
        // The stream URL wraps the file address as a URL-encoded url parameter instead of using it
        // directly.
        assertTrue(hd2.streamUrl.contains("url=" + URLEncoder.encode("https://cdn.flixcloud.test/b.mp4", "UTF-8")))
        assertEquals(false, hd2.isHls)
        assertEquals("https://b.test/", hd2.headers["Referer"])
        // The entry without a URL is no server.
        assertEquals(listOf("HD-1", "HD-2"), hd2.availableServers.map { it.serverName })

        // No server is named HD-9, so the first entry, HD-1, is used. Its .m3u8 address makes it
        // HLS, and with no referer of its own it gets a default Referer and Origin.
        val first = ReAnimeResolver.resolveStream(21, 3, "sub", "Title", "HD-9")!!
        assertEquals(true, first.isHls)
        assertEquals("https://flixcloud.cc/", first.headers["Referer"])
        assertEquals("https://flixcloud.cc", first.headers["Origin"])

        // No context matches episode 4, so the server answers 404 and resolveStream returns null.
        assertNull(ReAnimeResolver.resolveStream(21, 4, "sub", "Title", "HD-1"))
    }
}
