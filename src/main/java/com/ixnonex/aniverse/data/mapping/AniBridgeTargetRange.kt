/*
 * Pairs a source start-end span with a target start-end span.
 */
package com.ixnonex.aniverse.data.mapping

data class AniBridgeTargetRange(
    val sourceStart: Int,
    val sourceEnd: Int,
    val targetStart: Int,
    val targetEnd: Int
)
