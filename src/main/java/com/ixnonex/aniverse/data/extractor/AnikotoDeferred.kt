package com.ixnonex.aniverse.data.extractor

internal suspend fun anikotoDeferred(anilistId: Int, episode: Int, audio: String, title: String): DirectStreamResult? {
    // Any exception from either source becomes null rather than propagating.
    return try {
        // The Anivexa worker is tried only when the Anikoto resolver returns null.
        AnikotoResolver.resolveStream(anilistId, episode, audio, title)
            ?: DirectStreamResolver.fetchAnivexaProviderStream("anikoto", anilistId, episode, audio)
    } catch (e: Exception) {
        null
    }
}
