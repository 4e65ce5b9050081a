/*
 * Pulls watchlists from the AniList and MAL tracker accounts kept in StorageManager and merges
 * them into the local watchlist. It also pushes single updates or deletions back to those
 * trackers. All three entry points run on Dispatchers.IO and read account state from storage on
 * each call. Each tracker sits in its own try/catch, so one failing tracker never stops the other.
 * Pull failures are gathered into the TrackerSyncResult, while push failures are only logged.
 */
package com.ixnonex.aniverse.data.tracker

import android.util.Log
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.WatchlistItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TrackerSyncManager {
    private const val TAG = "TrackerSyncManager"

    /**
     * Fetches from each configured tracker and merges the items into the stored watchlist by
     * animeId. It returns the number of items pulled, the number of local entries added or
     * changed, and any error messages.
     */
    suspend fun pullFromTrackers(storage: StorageManager): TrackerSyncResult = withContext(
        Dispatchers.IO) {
        val anilist = storage.getAniListAccount()
        val mal = storage.getMalAccount()

        val errors = mutableListOf<String>()
        var pulledCount = 0
        var updatedCount = 0

        val syncedItems = mutableListOf<WatchlistItem>()

        // AniList is tried if there is a non-blank token or a positive userId. A blank token is
        // sent as null, so only the userId is used.
        if (anilist != null && (anilist.accessToken.isNotBlank() || anilist.userId > 0)) {
            try {
                val items = AniListTrackerClient.fetchUserAnimeList(
                    userId = anilist.userId,
                    accessToken = anilist.accessToken.takeIf { it.isNotBlank() }
                )
                syncedItems.addAll(items)
                pulledCount += items.size
                // lastSyncedAt is saved only after a successful fetch.
                storage.saveAniListAccount(anilist.copy(lastSyncedAt = System.currentTimeMillis()))
            } catch (e: Exception) {
                Log.e(TAG, "Error pulling from AniList", e)
                // If the exception has no message, the fallback text is used.
                errors.add("AniList: " + (e.message ?: "Sync error"))
            }
        }

        if (mal != null && (mal.accessToken.isNotBlank() || mal.username.isNotBlank())) {
            try {
                // The access token takes priority. The username lookup is used only when no token
                // is stored.
                val items = if (mal.accessToken.isNotBlank()) {
                    MalTrackerClient.fetchUserAnimeList(accessToken = mal.accessToken)
                } else {
                    MalTrackerClient.fetchUserAnimeListByUsername(username = mal.username)
                }
                syncedItems.addAll(items)
                pulledCount += items.size
                storage.saveMalAccount(mal.copy(lastSyncedAt = System.currentTimeMillis()))
            } catch (e: Exception) {
                Log.e(TAG, "Error pulling from MAL", e)
                errors.add("MAL: " + (e.message ?: "Sync error"))
            }
        }

        // If nothing was pulled, for example because both trackers failed or returned nothing, the
        // watchlist and lastFullSyncTimestamp are left unchanged.
        if (syncedItems.isEmpty()) {
            return@withContext TrackerSyncResult(pulledCount, updatedCount, errors)
        }

        val existingWatchlist = storage.getWatchlist().toMutableList()
        // If the stored list has repeated animeIds, the last one wins. Items pulled from both
        // trackers with the same animeId merge one after the other against this map.
        val mergedMap = existingWatchlist.associateBy { it.animeId }.toMutableMap()

        // Merge rules: the higher progress wins, the status with the newer or equal updatedAt
        // wins, and a non-null pulled score replaces the local one. Example: local progress 5 at
        // time 100 and pulled progress 3 at time 200 give progress 5, the pulled status, and
        // updatedAt 200.
        for (newItem in syncedItems) {
            val existingItem = mergedMap[newItem.animeId]
            if (existingItem == null) {
                mergedMap[newItem.animeId] = newItem
                updatedCount++
            } else {
                val mergedProgress =
                    if (newItem.progressEpisode > existingItem.progressEpisode) newItem.progressEpisode else existingItem.progressEpisode
                val mergedStatus =
                    if (newItem.updatedAt >= existingItem.updatedAt) newItem.status else existingItem.status
                val mergedScore =
                    if (newItem.score != null) newItem.score else existingItem.score
                val updatedItem = existingItem.copy(
                    score = mergedScore,
                    status = mergedStatus,
                    progressEpisode = mergedProgress,
                    updatedAt = maxOf(existingItem.updatedAt, newItem.updatedAt)
                )
                mergedMap[newItem.animeId] = updatedItem
                // A merged entry counts as updated only if it differs from the stored one under
                // equals.
                if (updatedItem != existingItem) {
                    updatedCount++
                }
            }
        }

        // The watchlist is saved newest first by updatedAt.
        storage.saveWatchlist(mergedMap.values.sortedByDescending { it.updatedAt })
        storage.saveTrackerSettings(
            storage.getTrackerSettings().copy(lastFullSyncTimestamp = System.currentTimeMillis())
        )

        TrackerSyncResult(pulledCount, updatedCount, errors)
    }

    /**
     * Sends one entry's status, progress and score to each tracker that has a token. It does
     * nothing while auto-sync is off.
     */
    suspend fun pushWatchlistUpdate(
        storage: StorageManager,
        animeId: Int,
        malId: Int? = null,
        status: String,
        progress: Int,
        score: Double? = null
    ): Unit = withContext(Dispatchers.IO) {
        val settings = storage.getTrackerSettings()
        if (!settings.isAutoSyncEnabled) return@withContext

        val anilist = storage.getAniListAccount()
        if (anilist != null && anilist.accessToken.isNotBlank()) {
            try {
                AniListTrackerClient.saveMediaEntry(
                    mediaId = animeId,
                    status = status,
                    progress = progress,
                    score = score,
                    accessToken = anilist.accessToken
                )
            } catch (e: Exception) {
                Log.e(TAG, "Failed auto-push to AniList for anime $animeId", e)
            }
        }

        val mal = storage.getMalAccount()
        // When no malId is given, animeId is used as the MAL id.
        val targetMalId = malId ?: animeId
        if (mal != null && mal.accessToken.isNotBlank() && targetMalId > 0) {
            try {
                val mappedMalStatus = status
                // Scale the score down to MAL's 0-10 range
                val malScore = score?.let { (it / 10.0).toInt().coerceIn(0, 10) }
                MalTrackerClient.updateAnimeStatus(
                    malId = targetMalId,
                    status = mappedMalStatus,
                    progress = progress,
                    scoreTenScale = malScore,
                    accessToken = mal.accessToken
                )
            } catch (e: Exception) {
                Log.e(TAG, "Failed auto-push to MAL for anime $targetMalId", e)
            }
        }
    }

    /**
     * Removes the entry from each tracker that has a token, under the same auto-sync gate and MAL
     * id fallback as pushWatchlistUpdate.
     */
    suspend fun pushWatchlistDelete(
        storage: StorageManager,
        animeId: Int,
        malId: Int? = null
    ): Unit = withContext(Dispatchers.IO) {
        val settings = storage.getTrackerSettings()
        if (!settings.isAutoSyncEnabled) return@withContext

        val anilist = storage.getAniListAccount()
        if (anilist != null && anilist.accessToken.isNotBlank()) {
            try {
                AniListTrackerClient.deleteMediaEntry(
                    mediaId = animeId,
                    accessToken = anilist.accessToken
                )
            } catch (e: Exception) {
                Log.e(TAG, "Failed delete from AniList for anime $animeId", e)
            }
        }

        val mal = storage.getMalAccount()
        val targetMalId = malId ?: animeId
        // A MAL id that is not positive skips the MAL call.
        if (mal != null && mal.accessToken.isNotBlank() && targetMalId > 0) {
            try {
                MalTrackerClient.deleteAnimeStatus(
                    malId = targetMalId,
                    accessToken = mal.accessToken
                )
            } catch (e: Exception) {
                Log.e(TAG, "Failed delete from MAL for anime $targetMalId", e)
            }
        }
    }
}
