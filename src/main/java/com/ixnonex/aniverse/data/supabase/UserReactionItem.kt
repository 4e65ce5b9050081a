/*
 * Pairs a message id with one emoji reaction, read from serialized records.
 */
package com.ixnonex.aniverse.data.supabase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to empty strings rather than failing.
 */
@Serializable
data class UserReactionItem(
    @SerialName("message_id") val messageId: String = "",
    val emoji: String = ""
)
