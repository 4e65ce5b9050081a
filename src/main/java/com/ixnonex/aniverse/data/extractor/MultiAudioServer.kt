/*
 * Describes one stream server entry with its URL and request headers; badge and audioTracks both
 * default to "Multi-Audio".
 */
package com.ixnonex.aniverse.data.extractor

data class MultiAudioServer(
    val id: String,
    val name: String,
    val streamUrl: String,
    val isDirectStream: Boolean = false,
    val badge: String = "Multi-Audio",
    val audioTracks: String = "Multi-Audio",
    val headers: Map<String, String> = emptyMap()
)
