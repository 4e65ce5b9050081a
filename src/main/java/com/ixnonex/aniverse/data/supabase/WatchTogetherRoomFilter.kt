package com.ixnonex.aniverse.data.supabase

internal class WatchTogetherRoomFilter(private val pair: Pair<String, List<String>>) : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        // Parenthesized groups follow the column directly; other filters are joined with a dot.
        val hasParenthesis = it.startsWith("(") && it.endsWith(")")
        // For pair ("status", ["eq.open", "(a,b)"]) this yields "status.eq.open" and
        // "status(a,b)".
        return pair.first + (if (hasParenthesis) "" else ".") + it
    }
}
