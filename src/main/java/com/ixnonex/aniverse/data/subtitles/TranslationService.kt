package com.ixnonex.aniverse.data.subtitles

import com.ixnonex.aniverse.data.SubtitleCue
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Caption translation: upcoming cues are translated ahead of playback into an in-memory cache,
 * which the dialogue list and the caption overlay read with [getCached].
 */
object TranslationService {

    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private const val TRANSLATE_URL = "https://translate.googleapis.com/translate_a/single?client=gtx&sl=auto&dt=t"

    private val cache = ConcurrentHashMap<String, String>()

    fun getCached(text: String, targetLang: String): String? = cache["$targetLang|$text"]

    /** Translates the [count] cues after [currentIdx] that are not cached yet; failures are skipped. */
    suspend fun prefetchUpcomingCues(cues: List<SubtitleCue>, currentIdx: Int, count: Int, targetLang: String) {
        val upcoming = cues.drop((currentIdx + 1).coerceAtLeast(0)).take(count)
        withContext(Dispatchers.IO) {
            for (cue in upcoming) {
                if (getCached(cue.text, targetLang) != null) continue
                try {
                    cache["$targetLang|${cue.text}"] = translate(cue.text, targetLang)
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun translate(text: String, targetLang: String): String {
        val url = "$TRANSLATE_URL&tl=${URLEncoder.encode(targetLang, "UTF-8")}&q=${URLEncoder.encode(text, "UTF-8")}"
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            // Answer: [[["translated part","source part",…],…],…]
            val parts = JSONArray(resp.body!!.string()).getJSONArray(0)
            return (0 until parts.length()).joinToString("") { parts.getJSONArray(it).optString(0) }
        }
    }
}
