/*
 * Runs SupabaseRepository against an HttpServer on a free loopback port. The server records each
 * request and answers from the mutable status and reply fields. Each test sets reply or replyTo
 * before calling the repository, then checks the recorded method, path and body along with the
 * decoded result. The last test builds a repository with an empty URL to see how calls fail when
 * there is no back end.
 */
package com.ixnonex.aniverse.data.supabase

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** The repository against a small PostgREST stand-in on 127.0.0.1. */
class SupabaseRepositoryTest {
    private lateinit var server: HttpServer
    private lateinit var repo: SupabaseRepository
    /**
     * Filled by the server thread in arrival order; tests use single() to require exactly one
     * call.
     */
    private val requests = mutableListOf<Triple<String, String, String>>() // method, path?query, body
    private var status = 200
    private var reply = "[]"
    /**
     * Returns the fixed reply by default; the paging test replaces it to answer according to the
     * URL.
     */
    private var replyTo: (String) -> String = { reply } // by path?query

    @Before
    fun start() {
        // Port 0 lets the OS choose a free port, which is read back from server.address when the
        // repository is built.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            requests += Triple(ex.requestMethod, ex.requestURI.toString(), ex.requestBody.readBytes().decodeToString())
            val bytes = replyTo(ex.requestURI.toString()).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        repo = SupabaseRepository("http://127.0.0.1:${server.address.port}", "anon-key")
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun fetchNotificationsAsksForTheUsersAndBroadcastsAndDecodesRows() = runBlocking {
        reply = """[{"id":"n1","user_id":"u1","type":"dm","message":"hi","sender_id":"u2","is_read":false,"extra":1},
                    {"id":"n2","user_id":null,"type":null,"message":"all","is_read":true}]"""
        val list = repo.fetchNotifications("u1")

        val (method, url) = requests.single()
        assertEquals("GET", method)
        assertTrue(url, url.startsWith("/rest/v1/notifications?"))
        // The or filter is percent-encoded in the query, so the URL is decoded before looking for
        // the user's own rows plus the broadcast rows that have a null user_id.
        assertTrue(url, java.net.URLDecoder.decode(url, "UTF-8").contains("or=(user_id.eq.u1,user_id.is.null)"))
        assertEquals(listOf("n1", "n2"), list.map { it.id })
        assertEquals("u2", list[0].senderId)
        assertEquals("system", list[1].type) // null column → model default
        assertTrue(list[1].isRead)
    }

    @Test
    fun updateProfileUpsertsOnlyTheGivenColumnsUnderTheirColumnNames() = runBlocking {
        reply = ""
        assertTrue(repo.updateProfile(userId = "u1", anilistToken = "{}", malToken = "", totalTimeSpent = 7L))

        val (method, url, body) = requests.single()
        assertEquals("POST", method)
        assertTrue(url, url.startsWith("/rest/v1/profiles"))
        // The upsert body may be a JSON array holding one row or a bare object. Either way, the
        // row's keys must be only id and the columns that were passed in, under their database
        // names.
        val row = Json.parseToJsonElement(body).let { if (it is kotlinx.serialization.json.JsonArray) it.jsonArray[0] else it }.jsonObject
        assertEquals(setOf("id", "anilist_sync", "mal_sync", "time_spent_total"), row.keys)
        assertEquals("{}", row["anilist_sync"]!!.jsonPrimitive.content)

        // A 500 reply must come back as false rather than as an exception.
        status = 500
        reply = """{"message":"down"}"""
        assertFalse(repo.updateProfile(userId = "u1", bio = "x"))
    }

    // Partners come from every page of the user's DM messages, not only from the newest 200.
    @Test
    fun recentDmPartnersReadEveryPageOfMessages() = runBlocking {
        // The first page of messages has 200 rows (offset=0), which leads the repository to ask
        // for another page. That page yields the u3 channel, and the profiles lookup then returns
        // both partners.
        replyTo = { url ->
            when {
                url.startsWith("/rest/v1/profiles") -> """[{"id":"u2"},{"id":"u3"}]"""
                "offset=0" in url -> List(200) { """{"channel":"dm_u1_u2"}""" }.joinToString(",", "[", "]")
                else -> """[{"channel":"dm_u1_u3"}]"""
            }
        }
        assertEquals(listOf("u2", "u3"), repo.fetchRecentDmPartners("u1").map { it.id })
    }

    @Test
    fun withoutABackEndCallsFailWithAnException() = runBlocking {
        // With an empty URL and key, fetchNotifications is expected to throw, while updateProfile
        // reports its failure as false.
        val offline = SupabaseRepository("", "")
        try {
            offline.fetchNotifications("u1")
            fail("expected an exception")
        } catch (_: Exception) {
        }
        assertFalse(offline.updateProfile(userId = "u1", bio = "x"))
    }
}
