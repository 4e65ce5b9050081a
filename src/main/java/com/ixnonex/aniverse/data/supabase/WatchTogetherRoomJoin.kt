/*
 * Builds a comma-separated filter string in which each listed filter is prefixed with the pair's
 * column name.
 */
package com.ixnonex.aniverse.data.supabase

internal object WatchTogetherRoomJoin : (Pair<String, List<String>>) -> CharSequence {
    override fun invoke(pair: Pair<String, List<String>>): CharSequence {
        return pair.second.joinToString(",", transform = WatchTogetherRoomFilter(pair))
    }
}
