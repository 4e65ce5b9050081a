/*
 * Describes one decoration with its kind and rarity; the three theme fields are nullable and
 * default to null, whatever the type.
 */
package com.ixnonex.aniverse.data.decorations

data class DecorationItem(
    val id: String,
    val name: String,
    val description: String,
    val type: DecorationType,
    val rarity: DecorationRarity,
    val category: String = "Game Tier",
    val isAnimated: Boolean = true,
    val assetFileName: String? = null,
    val frameTheme: AvatarFrameTheme? = null,
    val textEffectTheme: TextEffectTheme? = null,
    val nameplateTheme: NameplateTheme? = null
)
