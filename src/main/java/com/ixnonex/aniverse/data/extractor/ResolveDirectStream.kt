package com.ixnonex.aniverse.data.extractor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resolveDirectStream(
    providerId: String,
    isDub: Boolean,
    anilistId: Int,
    episode: Int,
    animeTitle: String,
): DirectStreamResult? = withContext(Dispatchers.IO) {
    // Ids containing "salt" or "dekho" go down the multi-audio path as well as "multi".
    val isMulti = providerId.contains("multi", ignoreCase = true) || providerId.contains("salt", ignoreCase = true) || providerId.contains("dekho", ignoreCase = true)
    // Any "2" anywhere in the id selects the second slot, not only "hd-2".
    val is2Provider = providerId.contains("2") || providerId.contains("reanime", ignoreCase = true) || providerId.contains("dekho", ignoreCase = true)
    val audio = if (isMulti) "multi" else if (isDub) "dub" else "sub"

    // The key uses the derived audio, so in multi mode isDub does not split the cache.
    val cacheKey = "$providerId:$anilistId:$episode:$audio"
    DirectStreamResolver.directStreamCache[cacheKey]?.let { return@withContext it }

    val result = if (isMulti) {
        DirectStreamResolver.resolveMultiAudioDirect(anilistId, episode, animeTitle, is2Provider)
    } else {
        val slot = if (is2Provider) "hd-2" else "hd-1"
        DirectStreamResolver.resolveParallelReAnimeAndAnikoto(anilistId, episode, audio, animeTitle, slot)
    }

    // Only non-null results are cached, so a failed resolve is retried on the next call.
    result?.let { DirectStreamResolver.directStreamCache[cacheKey] = it }
    result
}
