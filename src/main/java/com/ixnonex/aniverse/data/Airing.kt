/*
 * Pairs an anime with an episode number and a Long timestamp.
 */
package com.ixnonex.aniverse.data

data class Airing(val anime: Anime, val episode: Int, val at: Long)
