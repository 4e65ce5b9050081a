package com.ixnonex.aniverse.data.mapping

import java.util.Locale

/**
 * Resolves the season number from an AniList title.
 */
object AnimeSeasonMapper {

    /**
     * Returns 1 when nothing matches, so the result is never below 1 and callers never see zero or
     * null.
     */
    fun resolveSeason(title: String, romajiTitle: String? = null): Int {
        // Both titles are joined and lowercased once so every later check is case-insensitive and
        // can match either spelling; a null romaji title adds only a trailing space.
        val normalized = (title + " " + (romajiTitle ?: "")).lowercase(Locale.US)

        // 1. Kimetsu no Yaiba / Demon Slayer
        if (normalized.contains("kimetsu no yaiba") || normalized.contains("demon slayer")) {
            return when {
                normalized.contains("hashira geiko") || normalized.contains("hashira training") -> 4
                normalized.contains("katanakaji") || normalized.contains("swordsmith village") -> 3
                normalized.contains("yuukaku") || normalized.contains("entertainment district") || 
                normalized.contains("mugen ressha") || normalized.contains("mugen train") -> 2
                else -> 1 // Demon Slayer S1
            }
        }

        // 2. Jujutsu Kaisen
        if (normalized.contains("jujutsu kaisen")) {
            return when {
                normalized.contains("2nd season") || normalized.contains("season 2") || 
                normalized.contains("shibuya") || normalized.contains("kaigyoku") -> 2
                else -> 1 // Jujutsu Kaisen S1
            }
        }

        // 3. Shingeki no Kyojin / Attack on Titan
        if (normalized.contains("shingeki no kyojin") || normalized.contains("attack on titan")) {
            return when {
                normalized.contains("final season") || normalized.contains("season 4") || 
                normalized.contains("the final") -> 4
                normalized.contains("season 3") || normalized.contains("3rd season") -> 3
                normalized.contains("season 2") || normalized.contains("2nd season") -> 2
                else -> 1
            }
        }

        // 4. Gintama
        if (normalized.contains("gintama")) {
            // Branch order matters: "'" also appears in other titles, and "gintama." would match
            // inside longer names, so earlier checks win over later ones.
            return when {
                normalized.contains("°") || normalized.contains("season 3") ||
                normalized.contains("2015") || normalized.contains("degree") -> 3
                normalized.contains("'") || normalized.contains("season 2") || 
                normalized.contains("2011") || normalized.contains("enchousen") || 
                normalized.contains("enchosan") -> 2
                normalized.contains("porori") -> 5
                normalized.contains("shirogane") || normalized.contains("silver soul") -> 6
                normalized.contains("the final") || normalized.contains("the semi-final") -> 7
                normalized.contains("season 4") || normalized.contains("2017") || normalized.contains("gintama.") -> 4
                else -> 1 // S1
            }
        }

        // 5. My Hero Academia / Boku no Hero Academia
        if (normalized.contains("boku no hero academia") || normalized.contains("my hero academia")) {
            // Unlike the generic pattern this has no word boundaries and no part/cour forms, so
            // "season2" still matches; out-of-range or missing numbers fall through to the generic
            // checks instead of returning.
            val seasonOrdinalRegex = Regex("""(?:season\s*(\d+)|(\d+)(?:st|nd|rd|th)\s*season)""")
            val seasonMatch = seasonOrdinalRegex.find(normalized)
            if (seasonMatch != null) {
                val num = seasonMatch.groupValues[1].ifEmpty { seasonMatch.groupValues[2] }
                num.toIntOrNull()?.let { if (it in 1..20) return it }
            }
        }

        // 6. Bleach: Thousand-Year Blood War (mapped as season 17)
        if (normalized.contains("bleach") && (normalized.contains("thousand-year") || normalized.contains("sennen kessen") || normalized.contains("thousand year"))) {
            return 17
        }

        // 7. Dr. Stone / Dr. Stone: Science Future / New World / Stone Wars
        if (normalized.contains("dr. stone") || normalized.contains("dr stone")) {
            return when {
                normalized.contains("science future") -> 4
                normalized.contains("new world") -> 3
                normalized.contains("stone wars") -> 2
                else -> 1
            }
        }

        // 8. Kaguya-sama: Love is War
        if (normalized.contains("kaguya-sama") || normalized.contains("kaguya sama")) {
            return when {
                normalized.contains("ultra romantic") -> 3
                // Any question mark in either title counts as season 2.
                normalized.contains("season 2") || normalized.contains("?") -> 2
                else -> 1
            }
        }

        // 9. Sword Art Online (treat as Season/Part number)
        if (normalized.contains("sword art online")) {
            return when {
                normalized.contains("war of underworld") || normalized.contains("alicization") -> 3
                // A bare "2" or "ii" anywhere, including inside another word, gives season 2.
                normalized.contains("ii") || normalized.contains("2") -> 2
                else -> 1
            }
        }

        // 10. Generic Season Patterns (digit based)
        val seasonRegex = Regex("""\b(?:season\s*(\d+)|(\d+)(?:st|nd|rd|th)\s*season|part\s*(\d+)|cour\s*(\d+))\b""")
        val match = seasonRegex.find(normalized)
        if (match != null) {
            // Only one of the four groups captures per match, so the first non-empty group is the
            // number, e.g. "part 3" gives 3.
            val numStr = match.groupValues.drop(1).firstOrNull { it.isNotEmpty() }
            numStr?.toIntOrNull()?.let {
                // Season up to 30
                if (it in 1..30) return it
            }
        }

        // 11. Roman numerals and ordinals
        if (normalized.contains(Regex("""\b(?:ii|2nd)\b"""))) return 2
        if (normalized.contains(Regex("""\b(?:iii|3rd)\b"""))) return 3
        if (normalized.contains(Regex("""\b(?:iv|4th)\b"""))) return 4
        // A standalone "v" word also counts, so a title with a lone letter v maps to season 5.
        if (normalized.contains(Regex("""\b(?:v|5th)\b"""))) return 5
        if (normalized.contains(Regex("""\b(?:vi|6th)\b"""))) return 6

        return 1
    }

    /**
     * Returns the trimmed input unchanged whenever stripping would leave it blank.
     */
    fun cleanFranchiseTitle(title: String): String {
        // Strip season and subtitle parts from the title
        var clean = title.trim()
        
        // Keep only the part before the first colon (except for "Re:" titles)
        if (clean.contains(":") && !clean.startsWith("Re:")) {
            // Keeping a prefix only when it has six or more characters leaves short prefixes such
            // as "Dr. Stone" ("Dr. " plus rest) with their colon part.
            val parts = clean.split(":")
            if (parts.size >= 2) {
                val firstPart = parts[0].trim()
                // Only take first part if it is reasonably long (like franchise name)
                if (firstPart.length >= 6) {
                    clean = firstPart
                }
            }
        }

        // 1. Remove anything after a hyphen or en-dash that implies subtitle
        clean = clean.replace(Regex("""(?:\s+[-–]|[-–]\s+).*$"""), "")
        // 2. Remove a trailing parenthesized year like (2009)
        clean = clean.replace(Regex("""\s*\(\d{4}\)\s*$"""), "")
        // 3. Remove any subtitle suffix that starts with "Final Season", "Season", etc
        // Runs before the generic "Final Season" pass, which strips from the space before "Final"
        // and would leave "The" behind.
        clean = clean.replace(Regex("""\s*The Final Season.*$""", RegexOption.IGNORE_CASE), "")
        clean = clean.replace(Regex("""\s*Final Season.*$""", RegexOption.IGNORE_CASE), "")
        clean = clean.replace(Regex("""\s*Season\s+\d+.*$""", RegexOption.IGNORE_CASE), "")
        clean = clean.replace(Regex("""\s*\d+(?:st|nd|rd|th)\s+Season.*$""", RegexOption.IGNORE_CASE), "")
        clean = clean.replace(Regex("""\s*Part\s+\d+.*$""", RegexOption.IGNORE_CASE), "")
        clean = clean.replace(Regex("""\s*Cour\s+\d+.*$""", RegexOption.IGNORE_CASE), "")
        // 4. Remove Roman numerals plus stuff after
        clean = clean.replace(Regex("""\s*\b(?:II|III|IV|V|VI)\b.*$"""), "")
        
        val result = clean.trim()
        return if (result.isBlank()) title.trim() else result
    }
}
