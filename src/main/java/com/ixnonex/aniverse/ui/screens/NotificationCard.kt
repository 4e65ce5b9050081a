/*
 * Draws one notification as a clickable card from an AppNotification and sends every user action
 * back through the callbacks, keeping no state of its own. The read flag controls the border
 * colour and the unread dot. The sender name, image and action link are each shown only when they
 * are present and not blank. The claim button depends both on the notification type and on the
 * absence of an action link.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.supabase.AppNotification
import com.ixnonex.aniverse.ui.theme.ottAccentGold
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottSurfaceBorder
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/**
 * One inbox row: tap opens the details, the action button follows the link, a reward that is not
 * claimed yet can be claimed, and the bin deletes it. Unread rows carry an accent border and dot.
 */
@Composable
fun NotificationCard(
    notif: AppNotification,
    onClick: () -> Unit,
    onClaim: () -> Unit,
    onDelete: () -> Unit,
    onUrlClick: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ottCardShape)
            .background(ottSurface)
            .border(1.dp, if (notif.isRead) ottSurfaceBorder else ottPrimary.copy(alpha = 0.6f), ottCardShape)
            .clickable(onClick = onClick)
            .padding(12.dp)
    ) {
        AsyncImage(
            model = notif.senderAvatar,
            contentDescription = null,
            modifier = Modifier.size(40.dp).clip(CircleShape).background(ottSurfaceBorder),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (!notif.isRead) {
                    Box(Modifier.size(8.dp).background(ottPrimary, CircleShape))
                    Spacer(Modifier.width(6.dp))
                }
                // The title takes the remaining width through weight, so a long title is cut with
                // an ellipsis before the 28 dp delete button instead of pushing it out.
                Text(
                    text = notif.title,
                    color = ottTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onDelete, modifier = Modifier.size(28.dp)) {
                    `ComposableSingletons$NotificationScreenKt`.deleteIcon()
                }
            }
            // A blank sender name is treated like null, so no empty line is left under the title.
            notif.senderName?.takeIf { it.isNotBlank() }?.let {
                Text(text = it, color = ottTextMuted, fontSize = 11.sp)
            }
            Text(
                text = notif.message,
                color = ottTextSecondary,
                fontSize = 12.5.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            // The image row, with its spacer, appears only for a non-blank URL, cropped into a 120
            // dp tall rounded box.
            notif.imageUrl?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(8.dp))
                AsyncImage(
                    model = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                notif.actionUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    TextButton(onClick = { onUrlClick(url) }) {
                        // A null or a blank actionLabel both fall back to "Open", because ifBlank
                        // turns a blank label into null for the elvis.
                        Text(notif.actionLabel?.ifBlank { null } ?: "Open", color = ottPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // The type must equal "reward" exactly. A reward that has an action link shows
                // only the link button, and a claimed reward keeps its button, disabled and
                // labelled "Claimed".
                if (notif.type == "reward" && notif.actionUrl.isNullOrBlank()) {
                    TextButton(onClick = onClaim, enabled = !notif.isClaimed) {
                        Text(if (notif.isClaimed) "Claimed" else "Claim +100 EXP", color = ottAccentGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
