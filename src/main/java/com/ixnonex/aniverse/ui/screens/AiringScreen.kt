/*
 * Shows the airing schedule from MainViewModel. It asks for data on first entry if none is loaded
 * or loading. The entries are grouped by local day and shown in a LazyColumn, with a day header
 * above each group's rows of cover, title, episode and local time. Three states are handled: a
 * spinner while the first load runs, a message with a reload button when the list is empty, and
 * the list otherwise. Tapping a row passes the anime id to onAnimeClick.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.Airing
import com.ixnonex.aniverse.ui.theme.ottAccent
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Groups the schedule by local day in airing order; [Airing.at] is in epoch seconds. */
internal fun airingByDay(airing: List<Airing>): Map<String, List<Airing>> {
    // The label has the weekday name, short month and day of the month, in the device locale and
    // time zone. A new formatter is made per call, so no formatter is shared between calls.
    val day = SimpleDateFormat("EEEE, MMM d", Locale.getDefault())
    // Sorting before groupBy means groups appear in order of their earliest airing, and each group
    // stays in ascending time. at is multiplied by 1000 to turn seconds into the milliseconds Date
    // expects.
    return airing.sortedBy { it.at }.groupBy { day.format(Date(it.at * 1000)) }
}

@Composable
fun AiringScreen(model: MainViewModel, onAnimeClick: (Int) -> Unit) {
    // Keyed on Unit, so this runs once when the screen enters composition. The guard skips the
    // load when entries already exist or a load is in flight.
    LaunchedEffect(Unit) {
        if (model.airing.isEmpty() && !model.airingLoading) model.loadAiring()
    }
    // Grouping is recomputed only when model.airing changes to a different value.
    val days = remember(model.airing) { airingByDay(model.airing) }
    // A 24-hour hour:minute format in the device locale, remembered so it is not rebuilt on each
    // recomposition.
    val time = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    Box(modifier = Modifier.fillMaxSize().background(ottBg)) {
        when {
            // The spinner shows only when nothing is loaded yet; a reload with data already
            // present keeps the list on screen.
            model.airingLoading && model.airing.isEmpty() -> {
                CircularProgressIndicator(color = ottAccent, modifier = Modifier.align(Alignment.Center))
            }
            // Reached when not loading and the list is empty. The view model's error text is shown
            // if there is one, otherwise the default message.
            model.airing.isEmpty() -> {
                Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(model.airingError ?: "No upcoming episodes.", color = ottTextSecondary, fontSize = 14.sp)
                    Spacer(Modifier.height(16.dp))
                    // Tapping calls loadAiring again with no guard; the button's content comes
                    // from ComposableSingletonsBrowseScreen.
                    Button(
                        onClick = { model.loadAiring() },
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                        content = ComposableSingletonsBrowseScreen.lambda509044466
                    )
                }
            }
            else -> {
                // The 64 dp top padding is added below the status bar inset, and 100 dp at the
                // bottom leaves room beneath the last row.
                LazyColumn(
                    modifier = Modifier.statusBarsPadding(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 64.dp, bottom = 100.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    item {
                        Text("Airing Schedule", color = ottTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    }
                    // Each day adds a header item keyed by its label, followed by that day's rows.
                    days.forEach { (day, list) ->
                        item(key = day) {
                            Text(day, color = ottAccent, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
                        }
                        // Row keys join anime id, episode and airing time, so the same episode
                        // listed twice at the same time would give a duplicate key. Their shape
                        // with underscores keeps them apart from the day-label keys.
                        items(list, key = { "${it.anime.id}_${it.episode}_${it.at}" }) { entry ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(ottCardShape)
                                    .background(ottSurface)
                                    .clickable { onAnimeClick(entry.anime.id) }
                                    .padding(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                AsyncImage(
                                    model = entry.anime.cover,
                                    contentDescription = entry.anime.displayTitle,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.size(width = 52.dp, height = 74.dp).clip(ottCardShape)
                                )
                                Spacer(Modifier.width(12.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        entry.anime.displayTitle,
                                        color = ottTextPrimary,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    Text("Episode ${entry.episode}", color = ottTextSecondary, fontSize = 12.sp)
                                }
                                // The same seconds-to-milliseconds step as the grouping, shown as
                                // a local 24-hour time.
                                Text(time.format(Date(entry.at * 1000)), color = ottTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}
