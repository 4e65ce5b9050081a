/*
 * Handles a tap on an episode's download button by either opening the download sheet or showing a
 * toast, depending on the two download flags.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.ixnonex.aniverse.data.tmdb.TmdbEpisodeStill

import kotlin.Pair

internal class EpisodeDownloadClick(
    private val isEpDl: Boolean,
    private val isEpDling: Boolean,
    private val epNum: Int,
    private val epStillInfo: TmdbEpisodeStill?,
    private val context: Context,
    private val showDownloadSheetEpisode: MutableState<Pair<Int, String?>?>
) : () -> Unit {
    override fun invoke() {
        // A tap while the episode is downloading but not yet downloaded matches neither branch and
        // does nothing.
        if (!isEpDl && !isEpDling) {
            showDownloadSheetEpisode.value = epNum to epStillInfo?.name
        } else if (isEpDl) {
            Toast.makeText(context, "Ep $epNum is already downloaded", Toast.LENGTH_SHORT).show()
        }
    }
}
