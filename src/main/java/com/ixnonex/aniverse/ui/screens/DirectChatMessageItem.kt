/*
 * Draws one direct-chat message as a bubble capped at 280dp wide: right-aligned and tinted when
 * isMine, left-aligned otherwise. The raw message text is tried as an anime recommendation, then a
 * GIF, then an image. The first format that parses decides the media block, and whatever caption
 * text that parser returns, or the whole text when none matched, is shown underneath. A long press
 * hands the message to onShowActions, and tapping a recommendation card passes its anime id to
 * onAnimeClick.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.supabase.CommunityMessage
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/** One direct-chat bubble: reply quote, then an anime recommendation, GIF, image or plain text; a long press opens the actions. */
@Composable
fun DirectChatMessageItem(
    message: CommunityMessage,
    isMine: Boolean,
    onAnimeClick: (Int) -> Unit,
    onShowActions: (CommunityMessage) -> Unit
) {
    val text = message.message
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (isMine) Color(0xFFE11D48).copy(alpha = 0.85f) else Color(0x18FFFFFF))
                .combinedClickable(onClick = {}, onLongClick = { onShowActions(message) })
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // The quote appears only when the replied-to text has non-whitespace content; a null
            // username still prints, giving "@: text".
            if (!message.replyToText.isNullOrBlank()) {
                Text(
                    "@${message.replyToUsername ?: ""}: ${message.replyToText}",
                    color = ottTextMuted, fontSize = 11.sp, maxLines = 2
                )
                Spacer(Modifier.height(4.dp))
            }
            val rec = parseAnimeRecommendation(text)
            // The parsers run in a fixed order, and each later one runs only when the earlier ones
            // returned null, so text that matched as a recommendation is never also read as a GIF
            // or an image.
            val gif = if (rec == null) parseGifComment(text) else null
            val image = if (rec == null && gif == null) parseImageComment(text) else null
            // The caption follows the same precedence. When no parser matches, the raw text
            // becomes the caption and no media block is drawn.
            val comment = when {
                rec != null -> rec.comment
                gif != null -> gif.comment
                image != null -> image.comment
                else -> text
            }
            when {
                rec != null -> Row(
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color(0x22000000))
                        .clickable { onAnimeClick(rec.animeId) }.padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(
                        model = rec.cover, contentDescription = rec.title, contentScale = ContentScale.Crop,
                        modifier = Modifier.size(width = 48.dp, height = 68.dp).clip(RoundedCornerShape(6.dp))
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(rec.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                        // Blank parts are dropped before joining, so format "TV" with an empty
                        // score shows just "TV", and two blank parts give an empty line.
                        Text(listOf(rec.format, rec.score).filter { it.isNotBlank() }.joinToString(" • "), color = ottTextSecondary, fontSize = 11.sp)
                    }
                }
                gif != null -> GlideAnimeImage(gif.url, Modifier.size(180.dp).clip(RoundedCornerShape(10.dp)))
                image != null -> AsyncImage(
                    model = image.url, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.size(200.dp).clip(RoundedCornerShape(10.dp))
                )
            }
            // Skipping a blank caption lets a media-only message render without an empty text line
            // under the picture.
            if (comment.isNotBlank()) {
                Text(comment, color = Color.White, fontSize = 14.sp)
            }
        }
    }
}
