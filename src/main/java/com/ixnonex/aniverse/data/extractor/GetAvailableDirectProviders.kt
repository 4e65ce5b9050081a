/*
 * Lists the direct-stream providers to offer for one episode and audio mode, keeping results in
 * the shared availableProvidersCache. It fetches the worker's episode JSON and turns each provider
 * entry that matches the mode and episode into a Provider via DirectStreamResolver. It then merges
 * in the mode's defaults without repeating ids and sorts by a fixed priority.
 */
package com.ixnonex.aniverse.data.extractor

import com.ixnonex.aniverse.data.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun getAvailableDirectProviders(audioMode: String, anilistId: Int, episode: Int): List<Provider> = withContext(Dispatchers.IO) {
    val key = "$anilistId:${audioMode.lowercase()}:$episode"
    // The key lowercases the audio mode, so "Sub" and "sub" share one entry. An empty fetch is
    // cached too, as defaults only, until the cache is cleared; a failed fetch is not cached.
    DirectStreamResolver.availableProvidersCache[key]?.let { return@withContext it }
    
    val dynamic = mutableListOf<Provider>()
    // Starts false, and the catch resets it, so a thrown error or a parse failure after a
    // successful status leaves nothing cached.
    var fetched = false
    try {
        val req = Request.Builder()
            .url("${DirectStreamResolver.ANIVEXA_WORKER_BASE}/episodes/$anilistId")
            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
            .addHeader("Accept", "application/json")
            .build()
        DirectStreamResolver.client.newCall(req).execute().use { resp ->
            fetched = resp.isSuccessful
            if (resp.isSuccessful) {
                val json = JSONObject(resp.body!!.string())
                val providers = json.optJSONObject("providers")
                if (providers != null) {
                    val keys = providers.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        val prov = providers.optJSONObject(k) ?: continue
                        val mode = audioMode.lowercase()
                        // In "multi" mode every provider object adds the same hd-1-multi entry,
                        // and distinctBy later keeps just one copy.
                        if (mode == "multi") {
                            dynamic.add(Provider("hd-1-multi", "HD-1", "https://animedekho.app", "Multi-Audio", true, false, true))
                        } else {
                            val arr = prov.optJSONArray(mode)
                            if (arr != null) {
                                // A provider qualifies if it lists the episode or has at least that many entries
                                for (j in 0 until arr.length()) {
                                    val obj = arr.optJSONObject(j)
                                    // Entries without a "number" field fall back to their 1-based
                                    // position, so for episode 3 the element at index 2 counts as
                                    // number 3.
                                    val num = obj?.optInt("number", j + 1) ?: (j + 1)
                                    // Because of the length test, a list with at least that many
                                    // entries passes at index 0: with 12 entries and episode 5 the
                                    // provider is accepted at once.
                                    if (num == episode || arr.length() >= episode) {
                                        DirectStreamResolver.createProviderForDirectKey(k, mode)?.let { dynamic.add(it) }
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    } catch (e: Exception) { fetched = false }
    
    val defaults = DirectStreamResolver.getDefaultDirectProviders(audioMode.lowercase())
    val finalProviders = if (dynamic.isNotEmpty()) {
        val dynamicIds = dynamic.map { it.id }.toSet()
        // Dynamic entries go first, and sortedBy is stable, so within one priority rank fetched
        // providers stay ahead of defaults.
        dynamic + defaults.filter { it.id !in dynamicIds }
    } else {
        defaults
    }
    
    // HD-1/Anikoto first, then HD-2/ReAnime, then AnimeSalt/ACDN, then everything else
    val result = finalProviders
        .distinctBy { it.id }
        .sortedBy { p ->
            when {
                p.id.startsWith("hd-1") || p.id.startsWith("anikoto") -> 0
                p.id.startsWith("hd-2") || p.id.startsWith("reanime") -> 1
                p.id.startsWith("animesalt") || p.id.startsWith("acdn") -> 2
                else -> 3
            }
        }
        
    if (fetched) DirectStreamResolver.availableProvidersCache[key] = result
    result
}
