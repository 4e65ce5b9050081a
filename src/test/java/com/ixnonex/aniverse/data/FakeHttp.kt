package com.ixnonex.aniverse.data

import java.lang.reflect.Modifier
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import sun.misc.Unsafe

/**
 * Test helper: an OkHttpClient that answers from given bodies, with no network at all, put in
 * place of a repository's own `client`. A request whose URL or body contains a route's key gets
 * its body (first match wins); any other gets a 404.
 */
class FakeHttp(private vararg val routes: Pair<String, String>) {
    val requests = mutableListOf<Request>()
    val requestBodies = mutableListOf<String>()

    val client: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val req = chain.request()
        val sent = req.body?.let { b -> Buffer().also { b.writeTo(it) }.readUtf8() }.orEmpty()
        synchronized(requests) {
            requests += req
            requestBodies += sent
        }
        val body = routes.firstOrNull { "${req.url} $sent".contains(it.first) }?.second
        Response.Builder().request(req).protocol(Protocol.HTTP_1_1)
            .code(if (body != null) 200 else 404).message("")
            .body(body.orEmpty().toResponseBody("application/json".toMediaType()))
            .build()
    }.build()

    val urls: List<String> get() = synchronized(requests) { requests.map { it.url.toString() } }

    /** Puts [client] in the field `client` of [owner], an instance or a Kotlin object. */
    fun installIn(owner: Any): FakeHttp {
        val field = owner.javaClass.getDeclaredField("client")
        if (Modifier.isStatic(field.modifiers)) {
            val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe")
                .apply { isAccessible = true }.get(null) as Unsafe
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), client)
        } else {
            field.isAccessible = true
            field.set(owner, client)
        }
        return this
    }
}
