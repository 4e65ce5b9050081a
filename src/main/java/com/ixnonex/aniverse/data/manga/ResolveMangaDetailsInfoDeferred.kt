/*
 * Loads manga info for one id through MangaRepository.getInfo.
 */
package com.ixnonex.aniverse.data.manga

internal class ResolveMangaDetailsInfoDeferred(
    private val directId: String,
) {
    suspend operator fun invoke(): MangaInfo? = MangaRepository.getInfo(directId)
}
