package com.ixnonex.aniverse.data.extractor

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun reanimeDeferred(anilistId: Int, episode: Int, audio: String, title: String, preferredServer: String): DirectStreamResult? {
    // Exceptions from either source, other than cancellation, are swallowed and reported as null.
    return try {
        // The ReAnime fallback ignores preferredServer and uses only id, episode and audio.
        ReAnimeResolver.resolveStream(anilistId, episode, audio, title, preferredServer)
            ?: DirectStreamResolver.fetchAnivexaProviderStream("reanime", anilistId, episode, audio)
    } catch (e: Exception) {
        if (e is CancellationException) throw e else null
    }
}
