/*
 * Loads profiles for the given user ids in one query and returns them keyed by id. Blank and
 * duplicate ids are dropped first.
 */
package com.ixnonex.aniverse.data.supabase

import io.github.jan.supabase.postgrest.postgrest

suspend fun SupabaseRepository.getProfilesByIds(
    userIds: List<String>,
): Map<String, CloudProfile> {
    val ids = userIds.filter { it.isNotBlank() }.distinct()
    if (ids.isEmpty()) return emptyMap()
    return try {
        client.postgrest["profiles"]
            .select {
                filter { isIn("id", ids) }
            }
            .decodeList<CloudProfile>()
            .associateBy { it.id }
    } catch (e: Exception) {
        // Any query or decode failure returns an empty map, the same result as finding no matches.
        e.printStackTrace()
        emptyMap()
    }
}
