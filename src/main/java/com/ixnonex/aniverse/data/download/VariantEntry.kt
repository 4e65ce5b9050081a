/*
 * Describes one stream variant: URI, bandwidth, resolution height, name and optional audio group.
 */
package com.ixnonex.aniverse.data.download

private data class VariantEntry(
    val uri: String,
    val bandwidth: Long,
    val resolutionHeight: Int,
    val name: String,
    val audioGroupId: String?
)
