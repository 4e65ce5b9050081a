/*
 * Shows a related title as a poster-ratio cover followed by three lines: the relation kind in the
 * accent color, the title, and the format. When the format is null, the relation's type is shown
 * instead.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.MediaRelation
import com.ixnonex.aniverse.ui.theme.ottAccent
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/** Cover, relation kind ("Sequel", "Source"…), title and format of a related title. */
@Composable
fun OttRelationCard(relation: MediaRelation, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Unlike the other media cards, this one uses plain clickable with its default indication and
    // no shared interaction source.
    Column(modifier = modifier.clickable(onClick = onClick)) {
        // The same 142:205 ratio as OttPosterCard, so relation cards line up with poster rows. The
        // width comes from the caller's modifier.
        AsyncImage(
            model = relation.cover,
            contentDescription = relation.displayTitle,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(142f / 205f).clip(ottCardShape).background(Color(0x12FFFFFF))
        )
        Spacer(modifier = Modifier.height(8.dp))
        // A long relation kind is cut to one line without an ellipsis.
        Text(relation.displayRelationType, color = ottAccent, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(
            relation.displayTitle,
            color = ottTextPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Underscores become spaces, so "TV_SHORT" shows as "TV SHORT". A null format falls back
        // to relation.type.
        Text(relation.format?.replace('_', ' ') ?: relation.type, color = ottTextSecondary, fontSize = 11.sp, maxLines = 1)
    }
}
