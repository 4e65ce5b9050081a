/*
 * Holds one skippable span in milliseconds, labelled by type.
 */
package com.ixnonex.aniverse.data

data class SkipInterval(
    val startTimeMs: Long,
    val endTimeMs: Long,
    val skipType: String
)
