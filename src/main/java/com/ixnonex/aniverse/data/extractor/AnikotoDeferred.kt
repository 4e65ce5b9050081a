package com.ixnonex.aniverse.data.extractor

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun anikotoDeferred(anilistId: Int, episode: Int, audio: String, title: String): DirectStreamResult? {
    // Any exception from either source, other than cancellation, becomes null rather than propagating.
    return try {
        // The Anivexa worker is tried only when the Anikoto resolver returns null.
        AnikotoResolver.resolveStream(anilistId, episode, audio, title)
            ?: DirectStreamResolver.fetchAnivexaProviderStream("anikoto", anilistId, episode, audio)
    } catch (e: Exception) {
        if (e is CancellationException) throw e else null
    }
}
