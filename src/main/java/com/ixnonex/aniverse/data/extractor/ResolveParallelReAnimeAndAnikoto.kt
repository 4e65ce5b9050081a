/*
 * Fetches a stream from two resolvers at once and returns the one the requested server prefers,
 * falling back to the other. Either result is relabelled under the requested server's canonical id
 * and display name.
 */
package com.ixnonex.aniverse.data.extractor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.resolveParallelReAnimeAndAnikoto(
    requestedKey: String, audio: String, anilistId: Int, episode: Int, animeTitle: String
): DirectStreamResult? {
    // Any '2' or a case-insensitive 'reanime' in the key picks HD-2; for example 'hd-2-sub' gives
    // HD-2 and 'hd-1-dub' gives HD-1.
    val isHd2 = requestedKey.contains("2") || requestedKey.contains("reanime", true)
    val displayRequested = if (isHd2) "HD-2" else "HD-1"

    // جلب المصدرين بالتوازي
    val reDeferred = async {
        reanimeDeferred(anilistId, episode, audio, animeTitle, displayRequested)
    }
    val anDeferred = async {
        anikotoDeferred(anilistId, episode, audio, animeTitle)
    }

    val reRes = reDeferred.await()
    val anRes = anDeferred.await()

    // تمرير الرابط السليم بناءً على اختيار المستخدم
    val finalResult = if (isHd2) {
        reRes ?: anRes
    } else {
        anRes ?: reRes
    }

    val canonicalId = if (isHd2) "hd-2-$audio" else "hd-1-$audio"
    return finalResult?.copy(serverId = canonicalId, serverName = displayRequested, audio = audio)
}
