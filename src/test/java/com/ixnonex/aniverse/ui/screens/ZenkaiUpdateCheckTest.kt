package com.ixnonex.aniverse.ui.screens

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

@RunWith(RobolectricTestRunner::class)
class ZenkaiUpdateCheckTest {
    @Test
    fun comparesVersionTags() {
        assertTrue(isNewerVersion("v1.5.4", "1.5.3"))
        assertTrue(isNewerVersion("v1.10.0", "1.9.9"))
        assertTrue(isNewerVersion("v2", "1.5.3"))
        assertTrue(isNewerVersion("1.5.3.1", "1.5.3"))
        assertFalse(isNewerVersion("v1.5.2", "1.5.3"))
        assertFalse(isNewerVersion("v1.5.3", "1.5.3"))
        assertFalse(isNewerVersion("v1.5", "1.5.0"))
    }

    // The check's own URL (https://api.github.com/...) is served by a local server: a JVM-wide
    // https handler sends every https request to 127.0.0.1 on the port the test sets.
    @Test
    fun offersOnlyANewerRelease() {
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    // The port is read at connect time, not when the factory is installed, so a
                    // handler left from an earlier run still reaches this run's server.
                    override fun openConnection(u: URL): URLConnection =
                        URL("http", "127.0.0.1", System.getProperty("zenkai.test.port").toInt(), u.file).openConnection()
                }
            }
        } catch (_: Error) { } // already set by an earlier run in this JVM
        var tag = "v1.6.0"
        // Port 0 lets the system pick a free port, which is known only after creation.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler reads tag on every request, so reassigning it changes the next check's
        // answer.
        server.createContext("/repos/sample-dev/sample-app/releases/latest") { ex ->
            val body = """{"tag_name":"$tag","name":"Zenkai 1.6","body":"Fixes","published_at":"2026-01-02T10:00:00Z",
                "assets":[{"browser_download_url":"https://example.invalid/z.apk"}]}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("zenkai.test.port", server.address.port.toString())
        try {
            // The expected release keeps only the date part of published_at and takes the first
            // asset's download URL.
            assertEquals(
                ZenkaiRelease("v1.6.0", "Zenkai 1.6", "Fixes", "2026-01-02", "https://example.invalid/z.apk"),
                runBlocking { checkForZenkaiUpdate() }
            )
            tag = "v1.5.3"
            // The handler now returns v1.5.3, and the check yields null instead of a release.
            assertNull(runBlocking { checkForZenkaiUpdate() })
        } finally {
            // In finally so the server stops even when an assertion fails.
            server.stop(0)
        }
    }
}
