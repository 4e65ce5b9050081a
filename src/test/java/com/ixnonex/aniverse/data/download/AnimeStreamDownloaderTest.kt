/*
 * Exercises AnimeStreamDownloader.downloadStream against a loopback HTTP server that answers from
 * an in-memory map of paths to bytes and logs every Range header it receives. Each test fills the
 * map with playlists and segment bodies, downloads into a fresh temp directory, and reads back the
 * files under segments/ and the rewritten playlists. The cases cover choosing a variant and its
 * audio tracks from a master playlist, AES-128 decryption with IVs taken from the sequence number,
 * byte ranges, fMP4 init segments, and failure on a bad key.
 */
package com.ixnonex.aniverse.data.download

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnimeStreamDownloaderTest {
    /**
     * Maps a request path to its response body; a path missing here gets a 404 with no body.
     */
    private val files = mutableMapOf<String, ByteArray>()
    /**
     * Holds the Range header of each request in arrival order, or null when a request sent none,
     * so a test can check which byte ranges were asked for.
     */
    private val ranges = mutableListOf<String?>()
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var out: File

    @Before
    fun start() {
        // Port 0 lets the OS pick a free port, which is read back into base, so tests never depend
        // on a fixed port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            ranges += ex.requestHeaders.getFirst("Range")
            // A length of -1 tells HttpServer that no body follows, which fits the 404 case.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        // Each test gets a new directory, so files from an earlier download can't satisfy the
        // assertions.
        out = Files.createTempDirectory("ep").toFile()
    }

    @After
    fun stop() = server.stop(0)

    private fun serve(path: String, text: String) { files[path] = text.toByteArray() }

    /**
     * Blocks on the suspend call and ignores progress callbacks; the first test checks that the
     * result is the output directory passed in.
     */
    private fun download(url: String, quality: String? = null) = runBlocking {
        AnimeStreamDownloader().downloadStream(url, out, preferredQuality = quality) { _, _, _, _, _, _ -> }
    }

    /**
     * Segments are stored under segments/ in the output directory, named by track and a
     * zero-padded index.
     */
    private fun saved(name: String) = File(out, "segments/$name").readText()

    @Test
    fun masterPlaylistTakesRequestedVariantAndItsAudioTracks() {
        serve("/master.m3u8", """
            #EXTM3U
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="Japanese",LANGUAGE="ja",DEFAULT=YES,URI="audio/ja.m3u8"
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="English",LANGUAGE="en",DEFAULT=NO,URI="audio/en.m3u8"
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="other",NAME="Other",URI="audio/other.m3u8"
            #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO="aud"
            v360/index.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,AUDIO="aud"
            v720/index.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080,AUDIO="aud"
            v1080/index.m3u8
        """.trimIndent())
        for (v in listOf("v360", "v720", "v1080")) {
            // The first segment path is relative to the variant playlist and the second is an
            // absolute path on the same host; both must resolve to that variant's own files.
            serve("/$v/index.m3u8", "#EXTM3U\n#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\n/$v/seg1.ts\n#EXT-X-ENDLIST")
            serve("/$v/seg0.ts", "$v-0")
            serve("/$v/seg1.ts", "$v-1")
        }
        for (a in listOf("ja", "en", "other")) {
            serve("/audio/$a.m3u8", "#EXTM3U\n#EXTINF:4.0,\n$a-0.aac")
            serve("/audio/$a-0.aac", "$a-0")
        }

        // "720p" must select the 1280x720 variant over the 360 and 1080 ones.
        assertEquals(out, download("$base/master.m3u8", "720p"))

        assertEquals("v720-0", saved("video_seg_00000.ts"))
        assertEquals("v720-1", saved("video_seg_00001.ts"))
        // Audio renditions of group "aud" are numbered in master order: Japanese 0, English 1.
        assertEquals("ja-0", saved("audio_0_seg_00000.aac"))
        assertEquals("en-0", saved("audio_1_seg_00000.aac"))
        // The third rendition is in group "other", which no variant references, so it is never
        // fetched.
        assertTrue(!File(out, "segments/audio_2_seg_00000.aac").exists())
        val playlist = File(out, "playlist.m3u8").readText()
        // The rewritten master points at local audio playlists and writes the attributes in its
        // own order: NAME, DEFAULT, AUTOSELECT, LANGUAGE, URI.
        assertTrue(playlist.contains("NAME=\"Japanese\",DEFAULT=YES,AUTOSELECT=YES,LANGUAGE=\"ja\",URI=\"audio_playlist_0.m3u8\""))
        assertTrue(playlist.contains("NAME=\"English\",DEFAULT=NO"))
        assertTrue(File(out, "video_playlist.m3u8").readText().contains("segments/video_seg_00001.ts"))

        // Without a quality the highest bandwidth wins.
        out = Files.createTempDirectory("ep").toFile()
        // Among bandwidths 800000, 2500000 and 5000000, the 5000000 variant (v1080) is taken.
        download("$base/master.m3u8")
        assertEquals("v1080-0", saved("video_seg_00000.ts"))
    }

    @Test
    fun mediaPlaylistSegmentsGetByteRangesAndAes128WithSequenceIv() {
        val key = ByteArray(16) { it.toByte() }
        files["/key.bin"] = key
        fun encrypt(text: String, seq: Long): ByteArray {
            // The IV is the media sequence number as a 16-byte big-endian value, so for numbers
            // below 256 only the last byte is set. With MEDIA-SEQUENCE 7, enc0.ts uses 7 and
            // enc1.ts uses 8, and the downloader must derive these itself because the key tag
            // carries no IV.
            val iv = ByteArray(16).also { it[15] = seq.toByte() }
            return Cipher.getInstance("AES/CBC/PKCS5Padding")
                .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
                .doFinal(text.toByteArray())
        }
        files["/enc0.ts"] = encrypt("first", 7)
        files["/enc1.ts"] = encrypt("second", 8)
        serve("/all.ts", "whole")
        serve("/media.m3u8", """
            #EXTM3U
            #EXT-X-MEDIA-SEQUENCE:7
            #EXT-X-KEY:METHOD=AES-128,URI="key.bin"
            #EXTINF:2.5,
            enc0.ts
            #EXTINF:2.5,
            enc1.ts
            #EXT-X-KEY:METHOD=NONE
            #EXT-X-BYTERANGE:1000@0
            #EXTINF:3.0,
            all.ts
            #EXT-X-BYTERANGE:500
            #EXTINF:3.0,
            all.ts
            #EXT-X-ENDLIST
        """.trimIndent())

        download("$base/media.m3u8")

        assertEquals("first", saved("video_seg_00000.ts"))
        assertEquals("second", saved("video_seg_00001.ts"))
        // "1000@0" requests bytes 0-999, and "500" with no offset continues where the previous
        // range ended, giving 1000-1499. The encrypted segments send no Range header, hence
        // filterNotNull.
        assertEquals(listOf("bytes=0-999", "bytes=1000-1499"), ranges.filterNotNull())
        val playlist = File(out, "playlist.m3u8").readText()
        // The two byte ranges of all.ts stay separate segments, so the playlist has four EXTINF
        // entries even though they share one URL.
        assertEquals(4, Regex("#EXTINF").findAll(playlist).count())
        // Index 3 is the second all.ts range, and it keeps its 3.0 duration.
        assertTrue(playlist.contains("#EXTINF:3.0,\nsegments/video_seg_00003.ts"))
    }

    @Test
    fun fragmentedMp4InitSegmentIsWrittenBeforeEachFragment() {
        serve("/init.mp4", "INIT")
        serve("/f0.m4s", "F0")
        serve("/f1.m4s", "F1")
        // EXT-X-MAP names the init segment that applies to every fragment after it.
        serve("/fmp4.m3u8", "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:2,\nf0.m4s\n#EXTINF:2,\nf1.m4s\n#EXT-X-ENDLIST")

        download("$base/fmp4.m3u8")

        // Each saved fragment starts with the init bytes and takes the .m4s extension.
        assertEquals("INITF0", saved("video_seg_00000.m4s"))
        assertEquals("INITF1", saved("video_seg_00001.m4s"))
        assertTrue(File(out, "playlist.m3u8").readText().contains("segments/video_seg_00001.m4s"))
    }

    @Test
    fun keyOfAnotherLengthFailsTheDownloadInsteadOfSavingEncryptedBytes() {
        // The body is 22 bytes, not the 16 bytes an AES-128 key needs.
        serve("/key.bin", "<html>not a key</html>")
        serve("/enc0.ts", "still encrypted")
        serve("/media.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:2,\nenc0.ts\n#EXT-X-ENDLIST")

        // The download must throw rather than store bytes it could not decrypt.
        assertThrows(Exception::class.java) { download("$base/media.m3u8") }
        assertTrue(!File(out, "segments/video_seg_00000.ts").exists())
    }

    @Test
    fun fragmentsWithAnotherExtensionAreNotCutAsTsPackets() {
        // 200 bytes with a 0x47 ("G") at offset 5: TS realignment would cut this to 188 bytes.
        val fragment = "moof:GOP" + "x".repeat(192)
        serve("/init.mp4", "INIT")
        // An .mp4 fragment behind a map is saved as .m4s, byte for byte.
        serve("/f0.mp4", fragment)
        serve("/frag.m3u8", "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:2,\nf0.mp4\n#EXT-X-ENDLIST")

        download("$base/frag.m3u8")

        assertEquals("INIT$fragment", saved("video_seg_00000.m4s"))
    }
}
