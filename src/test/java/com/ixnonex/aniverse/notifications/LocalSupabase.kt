package com.ixnonex.aniverse.notifications

import com.ixnonex.aniverse.data.supabase.SupabaseManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * A PostgREST/GoTrue stand-in on 127.0.0.1 put behind the shared SupabaseManager client, so code
 * that builds `SupabaseRepository()` itself (the view model, the worker) talks to it. [reply] maps
 * a request ("METHOD /path?query") to a status and body; every request is kept in [requests].
 */
class LocalSupabase(private val reply: (String) -> Pair<Int, String>) : AutoCloseable {
    val requests = mutableListOf<String>() // "METHOD /path?query body"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val lazyClient = SupabaseManager::class.java.getDeclaredField("client\$delegate")
        .apply { isAccessible = true }.get(null)
    private val valueField = lazyClient.javaClass.getDeclaredField("_value").apply { isAccessible = true }
    private val before = valueField.get(lazyClient)

    init {
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            val call = "${ex.requestMethod} ${ex.requestURI}"
            synchronized(requests) { requests += "${ex.requestMethod} ${ex.requestURI} $body" }
            val (status, text) = reply(call)
            val bytes = text.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        valueField.set(lazyClient, SupabaseManager.create("http://127.0.0.1:${server.address.port}", "anon-key"))
    }

    fun has(prefix: String) = synchronized(requests) { requests.any { it.startsWith(prefix) } }

    override fun close() {
        valueField.set(lazyClient, before)
        server.stop(0)
    }
}
