package com.ixnonex.aniverse.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.Provider
import com.ixnonex.aniverse.data.animesalt.AnimeSaltResolver
import com.ixnonex.aniverse.data.tmdb.TmdbDetails
import com.ixnonex.aniverse.data.tmdb.TmdbRepository
import com.ixnonex.aniverse.ui.components.OttSectionHeader
import com.ixnonex.aniverse.ui.theme.ottAccent
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

/**
 * The anime detail overlay: hero (banner or the background video), actions, genres, synopsis,
 * seasons, audio and server choice, episodes, cast, relations and recommendations.
 */
@Composable
fun DetailScreen(
    model: MainViewModel,
    animeId: Int,
    onBack: () -> Unit,
    onPlay: (Int, Int, Provider) -> Unit,
    onWatchTogether: (Anime, Int) -> Unit,
) {
    val anime = model.selected?.takeIf { it.id == animeId }
    Box(modifier = Modifier.fillMaxSize().background(ottBg)) {
        when {
            anime != null -> DetailContent(model, anime, onPlay, onWatchTogether)
            model.detailLoading -> CircularProgressIndicator(color = ottAccent, modifier = Modifier.align(Alignment.Center))
            else -> Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(model.detailError ?: "Could not load anime details.", color = ottTextSecondary, fontSize = 13.sp)
                Button(onClick = { model.openDetail(animeId) }) { Text("Retry") }
            }
        }
        IconButton(onClick = onBack, modifier = Modifier.statusBarsPadding().padding(6.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
        }
    }
}

@Composable
private fun DetailContent(
    model: MainViewModel,
    anime: Anime,
    onPlay: (Int, Int, Provider) -> Unit,
    onWatchTogether: (Anime, Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val tmdbDetails = remember(anime.id) { mutableStateOf<TmdbDetails?>(null) }
    LaunchedEffect(anime.id) {
        tmdbDetails.value = try {
            TmdbRepository.getDetails(anime.id, anime.title, anime.seasonYear, anime.displayFormat)
        } catch (_: Exception) { null }
    }

    // Audio tabs offer only the lists that hold servers; the preferred server picks the first tab.
    val audioTabs = listOf("Sub" to model.subProviders, "Dub" to model.dubProviders, "Multi" to model.multiProviders)
        .filter { it.second.isNotEmpty() }
    val audio = remember(anime.id) {
        mutableStateOf(audioTabs.firstOrNull { tab -> tab.second.any { it.id == model.preferredServerId } }?.first ?: audioTabs.firstOrNull()?.first)
    }
    val servers = audioTabs.firstOrNull { it.first == audio.value }?.second ?: model.allProviders
    val provider = servers.firstOrNull { it.id == model.preferredServerId } ?: servers.firstOrNull()
    val resumeEpisode = model.history.find { it.animeId == anime.id }?.lastEpisode ?: 1
    // An airing show offers the episodes aired so far; a finished one all of its episodes.
    val episodeCount = anime.nextEpisode?.minus(1)?.takeIf { it > 0 } ?: anime.episodes ?: 1

    // Prefetch of the servers for the episode Play opens next (multi-audio source only).
    LaunchedEffect(anime.id, provider?.id, resumeEpisode) {
        if (provider?.isMulti == true) {
            val nextSlug = AnimeSaltResolver.resolveSlug(null, anime.title, anime.romajiTitle, anime.format, resumeEpisode, anime.id)
            NextServersExtractor(anime, nextSlug).extract()
        }
    }

    // Background video through ExoPlayer; a failed player is dropped by its listener. Nothing sets
    // bgVideoUrl yet: its source, resolveTrailerVideo, rests on api clients not in this tree.
    val context = LocalContext.current
    val bgVideoUrl = remember(anime.id) { mutableStateOf<String?>(null) }
    val bgExoPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    DisposableEffect(bgVideoUrl.value) {
        bgVideoUrl.value?.let { url ->
            val player = ExoPlayer.Builder(context).build()
            player.addListener(PlayerErrorListener(player, bgExoPlayer, bgVideoUrl))
            player.setMediaItem(MediaItem.fromUri(url))
            player.repeatMode = Player.REPEAT_MODE_ONE
            player.playWhenReady = true
            player.prepare()
            bgExoPlayer.value = player
        }
        BackgroundPlayerDisposer(bgExoPlayer)
    }

    val recommendations = remember(anime, model.trending, model.popular, model.topRated) {
        (model.trending + model.popular + model.topRated).distinctBy { it.id }
            .filter { it.id != anime.id && it.genres.any { g -> g in anime.genres } }
            .take(12)
    }

    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
        item {
            DetailHero(anime, bgExoPlayer)
        }
        item {
            Column(modifier = Modifier.padding(horizontal = 18.dp)) {
                Text(anime.displayTitle, color = ottTextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(
                    listOf(anime.displayYear, anime.displayFormat, anime.displayScore, anime.formattedStatus)
                        .filter { it.isNotBlank() }.joinToString(" • "),
                    color = ottTextSecondary,
                    fontSize = 12.sp
                )
                Row(modifier = Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { provider?.let { onPlay(anime.id, resumeEpisode, it) } },
                        enabled = provider != null,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF1E27)),
                        shape = ottPillShape
                    ) { Text(if (resumeEpisode > 1) "Resume E$resumeEpisode" else "Play") }
                    OutlinedButton(onClick = { onWatchTogether(anime, resumeEpisode) }, shape = ottPillShape) {
                        Text("Watch Together", color = ottTextPrimary)
                    }
                    OutlinedButton(onClick = { model.toggleWatchlist(anime) }, shape = ottPillShape) {
                        Text(if (model.isInWatchlist(anime.id)) "In My List" else "My List", color = ottTextPrimary)
                    }
                }
                anime.trailerId?.let { id ->
                    OutlinedButton(
                        // A YouTube watch page is no media ExoPlayer can play: it opens outside the app.
                        onClick = {
                            try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$id"))) } catch (_: Exception) {}
                        },
                        shape = ottPillShape
                    ) { Text("Trailer", color = ottTextPrimary) }
                }
            }
        }
        if (anime.genres.isNotEmpty()) item {
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val pill = GenrePillContent(anime.genres)
                items(anime.genres.size) { i -> pill(this, i) }
            }
        }
        item {
            Text(
                anime.cleanDescription,
                color = ottTextSecondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp)
            )
        }
        val seasons = tmdbDetails.value?.seasons.orEmpty()
        if (seasons.size > 1) item {
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val pill = SeasonItemContent(seasons, anime, scope, model, tmdbDetails)
                items(seasons.size) { i -> pill(this, i) }
            }
        }
        item {
            OttSectionHeader("Servers", subtitle = "Audio and source")
            ChipRow(audioTabs.map { it.first }, audioTabs.indexOfFirst { it.first == audio.value }) { audio.value = audioTabs[it].first }
            ChipRow(servers.map { it.name }, servers.indexOf(provider)) { model.setPreferredServer(servers[it].id) }
        }
        item { OttSectionHeader("Episodes", subtitle = "$episodeCount available") }
        episodeRows(episodeCount) { ep -> provider?.let { onPlay(anime.id, ep, it) } }
        val cast = tmdbDetails.value?.cast.orEmpty()
        if (cast.isNotEmpty()) item {
            OttSectionHeader("Cast", subtitle = "Voices and characters")
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                val card = CastItemContent(cast)
                items(cast.size) { i -> card(this, i) }
            }
        }
        val (mangaRelations, animeRelations) = anime.relations.partition { it.type.equals("MANGA", ignoreCase = true) }
        if (animeRelations.isNotEmpty()) item {
            OttSectionHeader("Related", subtitle = "Sequels, prequels and more")
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val card = RelationItemContent(animeRelations, model)
                items(animeRelations.size, contentType = RelationContentTypeLambda({ it.type }, animeRelations)) { i -> card(this, i) }
            }
        }
        if (mangaRelations.isNotEmpty()) item {
            OttSectionHeader("Source", subtitle = "Read the manga")
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val card = RelationCardItem(mangaRelations, model)
                items(mangaRelations.size, contentType = AltRelationContentTypeLambda({ it.type }, mangaRelations)) { i -> card(this, i) }
            }
        }
        if (recommendations.isNotEmpty()) item {
            OttSectionHeader("More Like This", subtitle = "Shares a genre")
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val card = RecommendedAnimeItem(recommendations, model)
                items(recommendations.size) { i -> card(this, i) }
            }
        }
    }
}

@Composable
private fun DetailHero(anime: Anime, bgExoPlayer: MutableState<ExoPlayer?>) {
    Box(modifier = Modifier.fillMaxWidth().height(260.dp)) {
        val player = bgExoPlayer.value
        if (player != null) {
            AndroidView(
                factory = { ctx -> PlayerView(ctx).apply { useController = false } },
                update = { it.player = player },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            AsyncImage(
                model = anime.heroBannerUrl,
                contentDescription = anime.displayTitle,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
        Box(
            modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, ottBg)))
        )
    }
}

@Composable
private fun ChipRow(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(labels.size) { i ->
            val label = labels[i]
            val isSelected = i == selected
            Text(
                label,
                color = if (isSelected) Color.White else ottTextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(ottPillShape)
                    .background(if (isSelected) Color(0xFFFF1E27) else Color(0x18FFFFFF))
                    .border(1.dp, if (isSelected) Color(0xFFFF1E27) else Color(0x22FFFFFF), ottPillShape)
                    .selectable(isSelected) { onSelect(i) }
                    .padding(horizontal = 14.dp, vertical = 7.dp)
            )
        }
    }
}

/** Episode numbers, five to a row. */
private fun LazyListScope.episodeRows(count: Int, onEpisode: (Int) -> Unit) {
    val rows = (1..count).chunked(5)
    items(rows.size) { r ->
        Row(modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            rows[r].forEach { ep ->
                Box(
                    modifier = Modifier
                        .width(56.dp)
                        .clip(ottPillShape)
                        .background(Color(0x18FFFFFF))
                        .clickable { onEpisode(ep) }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) { Text("E$ep", color = ottTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}
