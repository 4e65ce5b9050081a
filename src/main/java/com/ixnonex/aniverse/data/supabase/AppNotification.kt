package com.ixnonex.aniverse.data.supabase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of the notifications table. A null userId is a broadcast to everyone; senderId/targetId
 * name the partner a reply goes to, channel the community or DM channel it came from.
 */
@Serializable
data class AppNotification(
    val id: String = "",
    @SerialName("user_id") val userId: String? = null,
    val type: String = "system",
    val title: String = "",
    val message: String = "",
    @SerialName("sender_id") val senderId: String? = null,
    @SerialName("sender_name") val senderName: String? = null,
    @SerialName("sender_avatar") val senderAvatar: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("action_url") val actionUrl: String? = null,
    @SerialName("action_label") val actionLabel: String? = null,
    val channel: String? = null,
    @SerialName("target_id") val targetId: String? = null,
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("is_claimed") val isClaimed: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null
)
