/*
 * One stream server choice; isHls defaults to true and headers to an empty map.
 */
package com.ixnonex.aniverse.data.extractor

data class StreamServerOption(
    val serverId: String,
    val serverName: String,
    val streamUrl: String,
    val isHls: Boolean = true,
    val headers: Map<String, String> = emptyMap(),
)
