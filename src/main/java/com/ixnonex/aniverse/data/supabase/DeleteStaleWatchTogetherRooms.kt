package com.ixnonex.aniverse.data.supabase

import io.github.jan.supabase.postgrest.postgrest

/**
 * Each room is deleted by id in its own request; an empty list sends nothing.
 */
internal suspend fun SupabaseRepository.deleteStaleWatchTogetherRooms(staleRemote: List<WatchTogetherRoom>) {
    staleRemote.forEach { room ->
        // A failed delete is skipped so the remaining rooms are still removed.
        try {
            client.postgrest["watch_parties"].delete { filter { eq("id", room.id) } }
        } catch (_: Exception) {
        }
    }
}
